/*
 * Describes one stop's transfer as a serializable value with kotlinx.serialization, built so that
 * callers can read the best offer straight from the top-level fields and fall back to the ordered
 * operators list when they need a choice. Every top-level field has a default, so a missing key
 * decodes to an empty, unavailable transfer rather than failing. The departures and operators
 * lists are decoded through their own serializers rather than the generated ones. The derived
 * flags listino and Quote.fixed are getters, not fields, so they are recomputed on each read and
 * never serialized.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Transfer della tappa. Agnostico al fornitore e al modello di prezzo.
 *
 * `operators` = la LISTA candidati ordinata migliore-prima, il menu da cui si sceglie.
 * Top-level (`quote`/`visit`/`from`/`departures`/`startTime`) = la migliore OFFERTA (head).
 * Payload lossy.
 */
@Serializable
data class TourTransport(
    /** True solo se c'è almeno un'offerta transfer valida. */
    val available: Boolean = false,
    /** `vehicle` della richiesta (tipo di mezzo colonna). */
    val meta: String? = null,
    /** Nome umano del tipo di mezzo (catalogo), se disponibile. */
    val metaName: String? = null,
    /** Orario l'indirizzo di ORIGINE va lasciato al porto (HH:mm). */
    val startTime: String? = null,
    /** Indirizzo di ORIGINE (porto). */
    val from: Place? = null,
    /** Indirizzi di DESTINAZIONE. */
    @Serializable(with = LossyTransportPlaces::class)
    val departures: List<Place> = emptyList(),
    /** Pax di riferimento (gruppo numerico). */
    val guests: Int? = null,
    /** Quote dell'OFFERTA migliore (head). */
    val quote: Quote? = null,
    /** Vista di prenotazione immediata dell'offerta migliore (head). */
    val visit: Visit? = null,
    /** Modello di prezzo (es. "listino"). */
    val engine: String? = null,
    /** Lista candidati ordinata migliore-prima — il menu di scelta. */
    @Serializable(with = LossyTransportOperators::class)
    val operators: List<Operator> = emptyList(),
) {
    /** True se il modello di prezzo è "listino". */
    val listino: Boolean get() = engine == "listino"

    /**
     * Both slug and name are required and have no default, so with the generated serializer a from
     * object missing either key makes decoding throw instead of yielding null.
     */
    @Serializable
    data class Place(val slug: String, val name: String)

    /** Quote dell'offerta (mode "fixed" con total ⇒ prezzo fisso, default "request"). */
    @Serializable
    data class Quote(
        val mode: String = "request",
        val vehicle: String? = null,
        val pickupTime: String? = null,
        val returnTime: String? = null,
        val travelMinutes: Int? = null,
        val total: Double? = null,
        val payNow: Double? = null,
        val payLater: Double? = null,
        val indicativeTotal: Double? = null,
        /** Operator expected to pick the booking up (fixed quotes). */
        val providerId: String? = null,
    ) {
        /**
         * Both conditions are needed: mode "fixed" with total null gives false, so the quote is
         * handled like "request"; the string match is exact, so "Fixed" also gives false.
         */
        val fixed: Boolean get() = mode == "fixed" && total != null
    }

    /** Vista di prenotazione. */
    @Serializable
    data class Visit(
        val total: Double? = null,
        val payNow: Double? = null,
        val payLater: Double? = null,
    )

    /**
     * Un candidato dalla lista. `total` e `providerId` sono obbligatori.
     */
    @Serializable
    data class Operator(
        val providerId: String,
        val name: String? = null,
        val rating: Double? = null,
        val reviewCount: Int? = null,
        val vehicle: String? = null,
        val total: Double,
        val payNow: Double? = null,
        val payLater: Double? = null,
        val direct: Boolean = false,
    )
}
