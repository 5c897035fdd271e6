/*
 * Holds a draft's nullable total, pay-now and pay-later amounts, plus optional mode and transport.
 */
package it.selvitro.customer.api

data class DraftQuote(
    val draftId: String,
    val total: Double?,
    val payNow: Double?,
    val payLater: Double?,
    val mode: String? = null,
    val transport: DraftTransport? = null,
)
