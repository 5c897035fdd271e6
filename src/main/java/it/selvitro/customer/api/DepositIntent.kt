/*
 * Deposit intent: a required payment setup plus payBy, null when omitted.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
public data class DepositIntent(
    val payment: PaymentSetup,
    val payBy: String? = null,
)
