/*
 * Maps a deserialized body carrying either a payment setup or a payment group id onto a
 * LinkPayStep.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Either a payment setup or a payment group id. */
@Serializable
internal data class LinkPayOrGroup(
    val payment: PaymentSetup? = null,
    val guestToken: String? = null,
    val paymentGroupId: String? = null,
) {
    /**
     * Payment wins if both are set and carries guestToken along; if neither is set, it throws
     * ApiError.Server.
     */
    fun step(): LinkPayStep = when {
        payment != null -> LinkPayStep.Payment(LinkPayment(payment, guestToken))
        paymentGroupId != null -> LinkPayStep.Group(paymentGroupId)
        else -> throw ApiError.Server(502)
    }
}
