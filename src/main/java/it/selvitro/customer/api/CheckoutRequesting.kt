/*
 * Declares one suspending call that turns a draft, contact details and an expected total into a
 * CheckoutRequestResult.
 */
package it.selvitro.customer.api

/** Capability for sending a checkout request for a draft. */
interface CheckoutRequesting {
    suspend fun sendCheckoutRequest(
        draftId: String,
        firstName: String,
        lastName: String,
        phone: String,
        message: String?,
        expectedTotal: Double,
    ): CheckoutRequestResult
}
