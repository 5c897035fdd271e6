/*
 * Serializable result with a required outcome and optional payment, deadline, total and token
 * fields.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Every field except outcome has a null default, so kotlinx.serialization accepts input that omits
 * them.
 */
@Serializable
data class LinkAccept(
    val outcome: String,
    val payment: PaymentSetup? = null,
    val paymentDeadline: String? = null,
    val newTotal: Double? = null,
    val requestId: String? = null,
    val guestToken: String? = null,
)
