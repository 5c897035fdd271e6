/*
 * Holds a serializable multi-leg group order whose top-level deposit, total and balance fall back
 * to 0.0 when absent, while each nested leg carries its own optional figures and state.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Ordine di gruppo multi-tratta: espone il totale aggregato
 * deposit/total/balance + le tratte con il relativo stato (default "open").
 */
@Serializable
data class GroupOrder(
    val paymentGroupId: String,
    val leadRequestId: String,
    val ref: String? = null,
    val state: String,
    val guestName: String? = null,
    val legs: List<Leg> = emptyList(),
    val deposit: Double = 0.0,
    val total: Double = 0.0,
    val balance: Double = 0.0,
    val paymentDeadline: String? = null,
) {
    /**
     * Leg amounts, seq and pax default to null rather than 0.0, so a missing value stays distinct
     * from zero; state falls back to "open" and the place names to empty strings.
     */
    @Serializable
    data class Leg(
        val requestId: String,
        val seq: Int? = null,
        val fromName: String = "",
        val toName: String = "",
        val date: String? = null,
        val time: String? = null,
        val vehicle: String? = null,
        val pax: Int? = null,
        val total: Double? = null,
        val deposit: Double? = null,
        val balance: Double? = null,
        val state: String = "open",
    )
}
