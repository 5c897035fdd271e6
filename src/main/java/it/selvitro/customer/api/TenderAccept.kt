/*
 * Serializable reply with a required outcome string and optional payment, deadline and total that
 * default to null.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class TenderAccept(
    val outcome: String,
    val payment: PaymentSetup? = null,
    val paymentDeadline: String? = null,
    val newTotal: Double? = null,
)
