package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Payment setup with an optional guest token. */
@Serializable
data class LinkPayment(
    val payment: PaymentSetup,
    val guestToken: String? = null,
)
