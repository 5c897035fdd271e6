/*
 * Models one tour offer as it is decoded from serialized data. The image and the live fields
 * (capacity, seatsLeft, payNowUnit, booking) use custom serializers instead of the default
 * decoding. Getters then derive an id, per-person pricing and a TourLive bundle from the stored
 * fields.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Fields without defaults (offerId, providerName, fromPrice, priceUnit, boatsCount) must be
 * present in the input, or decoding fails. Every other field falls back to its default when
 * missing.
 */
@Serializable
data class TourOperator(
    val offerId: String,
    val providerName: String,
    val fromPrice: Double,
    val priceUnit: String,
    val maxGuests: Int? = null,
    val durationHours: String? = null,
    val departurePoint: String? = null,
    val departureTime: String? = null,
    @Serializable(with = TolerantUrlSerializer::class)
    val image: String? = null,
    val boatsCount: Int,
    // Campi live decodificati con serializer lenient.
    @Serializable(with = LenientIntSerializer::class)
    val capacity: Int = 0,
    @Serializable(with = LenientSeatsSerializer::class)
    val seatsLeft: Map<String, Int> = emptyMap(),
    @Serializable(with = LenientDoubleSerializer::class)
    val payNowUnit: Double? = null,
    val inclusions: List<String> = emptyList(),
    val notIncluded: List<String> = emptyList(),
    @Serializable(with = LenientTourBookingSerializer::class)
    val booking: TourBooking? = null,
) {
    /**
     * Computed getters have no backing field, so they are not serialized. Likewise, `live` builds
     * a fresh TourLive on every read.
     */
    val id: String get() = offerId

    // Prezzo per persona salvo unità "group".
    val perPerson: Boolean get() = priceUnit != "group"

    /** Capacità, posti rimasti e importo Pay Now dell'offerta. */
    val live: TourLive get() = TourLive(
        capacity,
        seatsLeft,
        payNowUnit,
    )
}
