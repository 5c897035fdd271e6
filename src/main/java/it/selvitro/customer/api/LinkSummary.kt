/*
 * Holds a serializable summary of one request: only requestId and state must be present, and every
 * other field takes its default when it is missing.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class LinkSummary(
    val requestId: String,
    val state: String,
    val fromName: String = "",
    val toName: String = "",
    val date: String? = null,
    val time: String? = null,
    val vehicle: String? = null,
    val pax: Int? = null,
    val total: Double? = null,
    val deposit: Double? = null,
    val balance: Double? = null,
    val prefill: Prefill = Prefill(),
    val needsEmail: Boolean = false,
    val paymentGroupId: String? = null
) {
    /**
     * Prefill decodes the same way, so an absent prefill object becomes an empty Prefill with
     * childSeat false.
     */
    @Serializable
    data class Prefill(
        val name: String? = null,
        val phone: String? = null,
        val pickup: String? = null,
        val dropoff: String? = null,
        val flight: String? = null,
        val childSeat: Boolean = false,
    )
}
