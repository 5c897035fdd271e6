package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Booking information for a tour reservation.
 *
 * Every field has a default, so payloads that omit any key still parse.
 *
 *  - `kind == "pay"` AND `direct == true` with a `payNow` amount → a paid
 *    reservation; `payNow` is the amount to charge now and `balance` the rest.
 *  - otherwise → a request-only reservation.
 *  - `full` marks the tour as fully booked.
 */
@Serializable
data class TourBooking(
    val kind: String = "request",
    val total: Double? = null,
    val payNow: Double? = null,
    val balance: Double? = null,
    val full: Boolean = false,
    val direct: Boolean = false,
) {
    /** True when the booking is a direct "pay" reservation with an amount due now. */
    val pays: Boolean get() = kind == "pay" && direct && payNow != null
}
