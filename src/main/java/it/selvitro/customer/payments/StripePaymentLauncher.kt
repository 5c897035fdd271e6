/*
 * Ties a Stripe PaymentSheet's lifetime to composition: attach returns a detach function that runs
 * on dispose.
 */
package it.selvitro.customer.payments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.stripe.android.paymentsheet.PaymentSheet

/**
 * Builds the Stripe [PaymentSheet] for [presenter] and keeps it attached to the presenter while this host
 * stays in composition.
 */
@Composable
fun StripePaymentSheetHost(presenter: StripePaymentPresenter) {
  val sheet = PaymentSheet.Builder(presenter.onResult).createIntentCallback(presenter.createIntent).build()
  // Keying on sheet makes a different instance detach the old sheet before attaching.
  DisposableEffect(presenter, sheet) {
    val detach = presenter.attach(sheet)
    onDispose { detach() }
  }
}
