/*
 * Runs the sheet prefill on the model, then files the request through rentalRequestSheetSubmit
 * with that same model, launcher and sign-in flag.
 */
package it.selvitro.customer.features.booking

import androidx.compose.runtime.MutableState
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.payments.PaymentLauncher

/** Prefill, then file the request (see [rentalRequestSheetSubmit]). */
suspend fun prefillThenSubmit(
    graph: AppGraph, model: RentalRequestModel, launcher: PaymentLauncher, signInShown: MutableState<Boolean>,
) {
    rentalRequestSheetPrefill(graph, model)
    rentalRequestSheetSubmit(model, graph, launcher, signInShown)
}
