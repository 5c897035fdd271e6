/*
 * Serializable data model for a transfer quote: the vehicle the request requires, night-surcharge
 * flag and percent, pickup time as an ISO string, and the named operators able to serve it. Data
 * nests top-down: each Operator lists VehicleOption entries holding the transfer total, deposit
 * and balance, plus an optional Car sheet and optional AddonPrices rates. Operator.cheapestFitting
 * has no backing field, so it is recomputed on every access and is not serialized; it keeps only
 * options with fits true and picks the lowest total, so totals 90 (not fitting) and 120 (fitting)
 * give the 120 option, and no fitting option gives null. Fields with defaults take those defaults
 * when missing from decoded input.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Vettura obbligatoria + OPERATORI che la coprono, col PREZZO PER VETTURA del trasferimento.
 * `tenderOnly=true` se non c'è alcuna offerta compatibile, con il messaggio WhatsApp in [tenderWhatsApp].
 */
@Serializable
data class TransferOperators(
    val requiredVehicle: Vehicle,
    val night: Boolean = false,
    val nightPercent: Int = 0,
    val pickupIso: String,
    /** true ⇒ nessuna offerta coprente. */
    val tenderOnly: Boolean = false,
    /** true ⇒ pickup ravvicinato. */
    val tooClose: Boolean = false,
    val operators: List<Operator> = emptyList(),
    /** Cancellazione gratis fino a 7 giorni prima per tutti gli operatori. OPZIONALE. */
    val freeCancellation7DaysForAll: Boolean? = null,
    /** Messaggio WhatsApp + lead time, da mostrare quando [tenderOnly]. OPZIONALE. */
    val tenderWhatsApp: TenderWhatsApp? = null,
    /** true ⇒ gli extra richiesti vanno quotati: i prezzi mostrati non sono definitivi. */
    val needsQuote: Boolean = false,
) {
    /**
     * Optional WhatsApp tender message attached through tenderWhatsApp, for the tenderOnly case
     * where no operator offer covers the required vehicle. leadDays decodes to 0 when the input
     * omits it, and 0 means unspecified, not that no advance notice is needed.
     */
    @Serializable
    data class TenderWhatsApp(
        val text: String,
        /** Giorni di anticipo richiesti dall'operatore (0 = non specificato). */
        val leadDays: Int = 0,
    )

    /** Operatore NOMINATIVO. [vehicles] = le vetture dell'operatore, ciascuna col totale del TRASFERIMENTO e lo
     *  stato copertura. [providerId] per l'hold/prenota. */
    @Serializable
    data class Operator(
        val providerId: String,
        val name: String? = null,
        @Serializable(with = TolerantUrlSerializer::class) val avatarUrl: String? = null,
        val isPrimary: Boolean = false,
        val rating: Double? = null,
        val reviewCount: Int = 0,
        val directBookable: Boolean = false,
        val directLeadHours: Int = 0,
        /** Policy cancellazione di VIAGGIO dell'operatore (ore): il cliente può annullare gratis fino a
         *  questa soglia. */
        val freeCancellationHours: Int = 48,
        val vehicles: List<VehicleOption> = emptyList(),
        /** Cancellazione gratuita fino a 7 gg confermata dall'operatore. */
        val freeCancellation7Days: Boolean? = null,
    ) {
        /** Vettura meno cara tra quelle che coprono il richiesto (null ⇒ nessuna: l'operatore non copre). */
        val cheapestFitting: VehicleOption? get() = vehicles.filter { it.fits }.minByOrNull { it.total }
    }

    /** Prezzi nudi: solo numeri. */
    @Serializable
    data class VehicleOption(
        val vehicle: Vehicle,
        /** Il mezzo del TRASFERIMENTO copre i passeggeri. */
        val fits: Boolean,
        val total: Double,
        /** Acconto. */
        val deposit: Double,
        /** Saldo (totale − acconto). */
        val balance: Double,
        /** Scheda VETTURA nominativa. OPZIONALE. */
        val car: Car? = null,
        /** Rate add-on dell'OPERATORE per QUESTA vettura (solo numeri). OPZIONALE. */
        val addons: AddonPrices? = null,
    )

    /** Rate add-on dell'operatore: tappe, 2ª tratta e disposizione €/h con minimo di ore. Solo numeri.
     *  OPZIONALE. */
    @Serializable
    data class AddonPrices(
        val stopHour: Double? = null,
        val secondPickup: Double? = null,
        val disposalHour: Double? = null,
        val disposalMinHours: Int = 1,
    )

    /** Scheda vettura nominativa di una riga-operatore (nome, posti, anno, foto). OPZIONALE. */
    @Serializable
    data class Car(
        val name: String? = null,
        val seats: Int? = null,
        val year: Int? = null,
        @Serializable(with = TolerantUrlSerializer::class) val image: String? = null,
    )
}
