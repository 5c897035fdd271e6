/*
 * Holds one trip's serializable detail: a required summary, optional sections, and addon and
 * detail rows decoded through LossyRigheCorsa.
 */
package it.selvitro.customer.api

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Every field except summary has a default, so input without those keys still decodes, as null or
 * an empty list.
 *
 * arriveBy exists both here and on Boat as separate values, and nothing here reconciles them.
 */
@Serializable
data class TripDetail(
    val summary: TripSummary,
    val operator: TripOperator? = null,
    val chat: Chat? = null,
    val people: People? = null,
    val payment: Payment? = null,
    val policy: Policy? = null,
    val voucher: VoucherState? = null,
    val transfer: Transfer? = null,
    val tour: Tour? = null,          // escursioni
    val boat: Boat? = null,          // charter / escursioni boat
    @Serializable(with = LossyRigheCorsa::class)
    val addons: List<RigaCorsa> = emptyList(),
    @Serializable(with = LossyRigheCorsa::class)
    val details: List<RigaCorsa> = emptyList(),
    val id: String? = null,
    val status: TripSummary.Status? = null,
    val arriveBy: String? = null,
    val departureAt: String? = null,
    val partySize: Int? = null,
    val price: Price? = null,
    val reviewId: Long? = null,
    val crew: List<Crew> = emptyList(),
    val guestTracking: GuestTracking? = null,
    val guestDevice: GuestDevice? = null,
    val autoBooked: Boolean? = null,
    val route: Route? = null,
    val tripType: TripSummary.Vertical? = null,
    val cancellationPolicy: String? = null,
    @Serializable(with = InstantSerializer::class)
    val cancellationDeadline: Instant? = null,
    val pricing: Pricing? = null,
    @Serializable(with = InstantSerializer::class)
    val createdAt: Instant? = null,
    val pickupFormatted: String? = null,
    val dropoffFormatted: String? = null,
    val pickupPlaceId: String? = null,
    val dropoffPlaceId: String? = null,
    val reviews: List<TripSummary.Review> = emptyList(),
) {
    // Se le righe sono vuote, si usano quelle del transfer.
    fun getAddonRows(): List<RigaCorsa> = addons.ifEmpty { transfer?.addons.orEmpty() }
    /**
     * Own details win whenever non-empty. If details are empty and transfer is null, the result is
     * an empty list.
     */
    fun getDetailRows(): List<RigaCorsa> = details.ifEmpty { transfer?.details.orEmpty() }

    /**
     * Only name is required when decoding; a missing chat becomes true and other missing fields
     * become null.
     */
    @Serializable
    data class TripOperator(
        val id: String? = null,
        val name: String,
        val initials: String? = null,
        val rating: Double? = null,
        val reviewCount: Int? = null,
        val chat: Boolean = true,
        val nautical: Boolean? = null,
        val profileSlug: String? = null,
        val legalName: String? = null,
        val societyId: String? = null,
        val adminMail: String? = null,
        val line: String? = null,
        val phone: String? = null,
        val whatsApp: String? = null,
        val email: String? = null,
    )

    /**
     * A chat object without operatorThreadId still decodes, leaving the id null.
     */
    @Serializable
    data class Chat(
        val helper: Crew? = null,
        val operatorThreadId: String? = null,
    )

    @Serializable
    data class Crew(
        val name: String? = null,
        val lastName: String? = null,
        val photo: String? = null,
        val role: String? = null,
        // Decoded leniently, since the value is not always a well-formed URL.
        @Serializable(with = TolerantUrlSerializer::class)
        val photoUrl: String? = null,
        val phone: String? = null,
    )

    /**
     * These are independent nullable fields, and nothing here ties maxPerson or primaryBuyerIndex
     * to the sizes of regular or children.
     */
    @Serializable
    data class People(
        val regular: List<PersonDto>? = null,
        val children: List<ChildDto>? = null,
        val maxPerson: Int? = null,
        val primaryBuyerIndex: Int? = null,
        val guests: Int? = null,
        val luggage: String? = null,
    )

    @Serializable
    data class PersonDto(
        val name: String? = null,
        val lastName: String? = null,
        val fiscalCode: String? = null,
    )

    @Serializable
    data class ChildDto(
        val name: String? = null,
    )

    /**
     * Every field has a default, so JSON missing a key decodes to null, or false for paidInFull.
     */
    @Serializable
    data class Payment(
        val totalPerson: Double? = null,
        val totalDiscount: Double? = null,
        val totalAddons: Double? = null,
        val totalTransfer: Double? = null,
        val totalPrice: Double? = null,
        val total: Double? = null,
        val paid: Double? = null,
        val balance: Double? = null,
        val balanceMethod: String? = null,
        val paidInFull: Boolean = false,
        val depositDue: DepositDue? = null,
    ) {
        /**
         * expiresAt stays a raw string, with no date parsing here.
         */
        @Serializable
        data class DepositDue(
            val amount: Double? = null,
            val expiresAt: String? = null,
        )
    }

    /**
     * Absent policy fields decode to null rather than failing.
     */
    @Serializable
    data class Policy(
        val canCancel: Boolean? = null,
        val cost: Double? = null,
        val isAutoReturn: Boolean? = null,
        val kind: String? = null,
        val until: String? = null,
        val refundPercent: Double? = null,
        val text: String? = null,
    )

    /**
     * Both TripDetail.voucher and Transfer.state use this class, so changing its fields changes
     * how both sections decode.
     */
    @Serializable data class VoucherState(val codes: List<String>? = null, val state: String? = null)

    /**
     * Both lists decode through LossyRigheCorsa, not the default list serializer.
     */
    @Serializable
    data class Transfer(
        val pickupLocation: String? = null,
        val pickupTime: String? = null,
        val dropoffLocation: String? = null,
        val dropoffTime: String? = null,
        val state: VoucherState? = null,
        val totalPeople: Int? = null,
        val totalBaby: Int? = null,
        val from: Place? = null,
        val to: Place? = null,
        val flight: Flight? = null,
        val driver: Driver? = null,
        val vehicle: Vehicle? = null,
        @Serializable(with = LossyRigheCorsa::class)
        val addons: List<RigaCorsa> = emptyList(),
        @Serializable(with = LossyRigheCorsa::class)
        val details: List<RigaCorsa> = emptyList(),
    ) {
        /**
         * An empty companion lets extension functions be declared on Transfer.Companion.
         */
        companion object

        @Serializable
        data class Place(
            val name: String? = null,
            val address: String? = null,
        )

        @Serializable
        data class Vehicle(
            val name: String? = null,
            val plate: String? = null,
            @Serializable(with = TolerantUrlSerializer::class)
            val photoUrl: String? = null,
        )

        /**
         * The avatarUrl field is decoded with TolerantUrlSerializer rather than the plain String
         * serializer.
         */
        @Serializable
        data class Driver(
            val displayName: String,
            val rating: Double? = null,
            val reviewCount: Int? = null,
            @Serializable(with = TolerantUrlSerializer::class)
            val avatarUrl: String? = null,
        )

        /**
         * A missing flight number decodes as null.
         */
        @Serializable
        data class Flight(
            val number: String? = null,
        )
    }

    /**
     * Every field defaults to null, so keys missing from the input still decode.
     */
    @Serializable
    data class Tour(
        val pickupLocation: String? = null,
        val pickupTime: String? = null,
        val dropoffLocation: String? = null,
        val dropoffTime: String? = null,
        val meetingPoint: MeetingPoint? = null,
        val operatorName: String? = null,
        val arriveBy: String? = null,
        val guide: Crew? = null,
    ) {
        @Serializable
        data class MeetingPoint(
            val address: String? = null,
            val lat: Double? = null,
            val lng: Double? = null,
        )
    }

    /**
     * boatPhotoUrl is decoded through TolerantUrlSerializer, not the plain String serializer.
     */
    @Serializable
    data class Boat(
        val departurePort: String? = null,
        val operatorName: String? = null,
        val arriveBy: String? = null,
        val skipperName: String? = null,
        val boatName: String? = null,
        @Serializable(with = TolerantUrlSerializer::class) val boatPhotoUrl: String? = null,
        val skipper: Crew? = null,
        val shared: Boolean? = null,
        val departurePlace: DeparturePlace? = null,
    ) {
        /**
         * Keys match property names exactly as written, so this class expects WhatsApp with a
         * capital W, while TripOperator uses whatsApp.
         *
         * lat and lng are separately nullable, so a place may have a name but no usable
         * coordinates.
         */
        @Serializable
        data class DeparturePlace(
            val coordinator: String? = null,
            val phone: String? = null,
            val WhatsApp: String? = null,
            val mail: String? = null,
            val coordinatorPhoto: String? = null,
            val description: String? = null,
            val name: String? = null,
            val lat: Double? = null,
            val lng: Double? = null,
        )
    }

    // The pieces name these sections but nothing reads their fields: each decodes any JSON
    // object (unknown keys are ignored) and keeps none of it.
    @Serializable class Price
    @Serializable class GuestTracking
    @Serializable class GuestDevice
    @Serializable class Route
    @Serializable class Pricing
}
