package it.selvitro.customer.payments

import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.api.PaymentsConfig

/**
 * Abstraction over the native payment-sheet presentation.
 *
 * [pay] is given the [PaymentSetup] and the [PaymentsConfig], and resolves once the buyer's payment-sheet
 * interaction is terminal.
 */
interface PaymentPresenting {
  /**
   * Present the sheet and return its [PaymentOutcome]. The PaymentIntent `client_secret` is obtained
   * lazily from [clientSecret].
   */
  suspend fun pay(
    setup: PaymentSetup,
    config: PaymentsConfig,
    clientSecret: suspend () -> String,
  ): PaymentOutcome
}
