/*
 * Bundles a payment's identifiers, amounts, currency, capture method and customer session secret
 * into one serializable record.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class PaymentSetup(
    val paymentId: String,
    val kind: String? = null,
    val amount: Double,
    val amountCents: Long,
    val currency: String,
    val captureMethod: String,
    val customerId: String,
    val customerSessionClientSecret: String,
    val expiresAt: String? = null,
    val ref: String? = null,
)
