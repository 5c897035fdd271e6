/*
 * Serializable payment status record in which only paymentId and status are required and the other
 * fields default to null.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class PaymentStatus(
    val paymentId: String,
    val status: String,
    val ref: String? = null,
    val bookingStatus: String? = null,
    val lastErrorCode: String? = null,
)
