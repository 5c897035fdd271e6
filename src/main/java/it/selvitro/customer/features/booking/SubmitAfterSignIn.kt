/*
 * Forwards a rental request submission unchanged to rentalRequestSheetSubmit, passing the same
 * model, app graph, payment launcher and sign-in flag.
 */
package it.selvitro.customer.features.booking

import androidx.compose.runtime.MutableState
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.payments.PaymentLauncher

/** Files the request (see [rentalRequestSheetSubmit]). */
suspend fun submitAfterSignIn(model: RentalRequestModel, graph: AppGraph, launcher: PaymentLauncher, signInShown: MutableState<Boolean>) {
    rentalRequestSheetSubmit(model, graph, launcher, signInShown)
}
