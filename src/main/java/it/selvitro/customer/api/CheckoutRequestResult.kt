package it.selvitro.customer.api

import java.time.Instant

/** Outcome of a checkout request. */
data class CheckoutRequestResult(
    val ref: String,
    val payNow: Double?,
    val respondBy: Instant? = null,
    val hostName: String? = null,
)
