/*
 * Holds a tender as decoded from JSON with kotlinx.serialization: its status, time strings, route,
 * the offers received and the actions the server allows. Nested types are plain data classes, and
 * defaults on optional fields let payloads omit those keys. Route lines and the offer photo URL
 * are decoded through custom serializers.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Only jobId, status and route have no default, so a payload without any of them fails to decode.
 * Time values stay raw strings and are never parsed here. The derived `can` property has no
 * backing field, so it is not serialized.
 */
@Serializable
data class TenderView(
    val jobId: String,
    val ref: String? = null,
    val status: TenderStatus,
    val serverNow: String? = null,
    val windowEndsAt: String? = null,
    val paymentDeadline: String? = null,
    val canRelaunch: Boolean = false,
    val route: Route,
    val offers: List<Offer> = emptyList(),
    val extrasTotal: Double? = null,
    val actions: Actions? = null,
    val kind: String? = null,
    val jobKind: String? = null,
) {
    /** Azioni fornite dal server; se assenti, un [Actions] con tutti i valori di default. */
    val can: Actions get() = actions ?: Actions()

    /**
     * fitsLuggage defaults to true, unlike the other flags, so an offer that omits that key counts
     * as fitting the luggage. rating and reviewCount also appear in operatorProfile, and neither
     * value is derived from the other.
     */
    @Serializable
    data class Offer(
        val offerId: String,
        val operatorName: String? = null,
        val rating: Double? = null,
        val reviewCount: Int = 0,
        val vehicleType: String,
        val vehicleName: String? = null,
        val vehiclePhotos: List<String> = emptyList(),
        val total: Double,
        val deposit: Double,
        val balance: Double,
        val fitsLuggage: Boolean = true,
        val isYourDriver: Boolean = false,
        val priceToken: Double,
        // Foto del veicolo dell'offerta, letta col serializer tollerante.
        @Serializable(with = TolerantUrlSerializer::class)
        val vehiclePhotoUrl: String? = null,
        // Profilo pubblico dell'operatore.
        val operatorProfile: OperatorProfileRef? = null,
    )

    /** Riferimento al profilo pubblico dell'operatore. */
    @Serializable
    data class OperatorProfileRef(
        val slug: String? = null,
        val rating: Double? = null,
        val reviewCount: Int = 0,
        val newOnSelviTro: Boolean = false,
    )

    /** Azioni consentite dal server: modifica (con modifiche residue) e cancellazione. */
    @Serializable
    data class Actions(
        val canEdit: Boolean = false,
        val editsLeft: Int = 0,
        val canCancel: Boolean = false,
    )

    /**
     * addons and details become empty lists when their keys are missing. When those keys are
     * present, they are decoded by LossyRigheCorsa instead of the default list serializer.
     */
    @Serializable
    data class Route(
        val fromName: String,
        val toName: String,
        val pickupIso: String,
        val pax: Int,
        val luggage: String? = null,
        val vehicleType: String,
        val luggageKind: String? = null,
        // Righe lette col serializer tollerante.
        @Serializable(with = LossyRigheCorsa::class)
        val addons: List<RigaCorsa> = emptyList(),
        @Serializable(with = LossyRigheCorsa::class)
        val details: List<RigaCorsa> = emptyList(),
        val fromSlug: String? = null,
        val toSlug: String? = null,
        val pickupAddress: String? = null,
        val dropoffAddress: String? = null,
        val date: String? = null,
        val time: String? = null,
        val kind: String? = null,
        val endIso: String? = null,
    )
}
