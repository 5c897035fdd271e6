/*
 * Ignores setup and config and never invokes clientSecret, so no Stripe intent is fetched.
 * DepositPaymentFlow replaces the null message with its generic payment-failure string.
 */
package it.selvitro.customer.payments

import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.api.PaymentsConfig

/**
 * Presenter used when no native payment SDK is wired: always reports [PaymentOutcome.Failed] without a
 * message.
 */
object NoPaymentPresenter : PaymentPresenting {
  override suspend fun pay(
    setup: PaymentSetup,
    config: PaymentsConfig,
    clientSecret: suspend () -> String,
  ): PaymentOutcome = PaymentOutcome.Failed(null)
}
