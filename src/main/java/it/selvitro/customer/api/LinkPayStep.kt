/*
 * Sealed pair of outcomes built by LinkPayOrGroup.step, so a when over both cases needs no else
 * branch.
 */
package it.selvitro.customer.api

/** Either a single payment or a payment group id. */
sealed interface LinkPayStep {
    data class Payment(val link: LinkPayment) : LinkPayStep
    data class Group(val paymentGroupId: String) : LinkPayStep
}
