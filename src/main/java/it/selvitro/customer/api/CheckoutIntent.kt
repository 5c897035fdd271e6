/*
 * Serializable checkout payload that pairs a booking, whose ref may be omitted, with its payment
 * setup.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutIntent(
  val booking: Booking,
  val payment: PaymentSetup,
) {
  @Serializable
  data class Booking(
    val ref: String? = null,
  )
}
