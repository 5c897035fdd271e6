/*
 * Prefills the request from the profile, then submits it using the same model, graph and launcher.
 */
package it.selvitro.customer.features.product

import androidx.compose.runtime.MutableState

import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.payments.PaymentLauncher

/** Prefills the request from the profile, then submits it. */
internal suspend fun prefillThenSubmit(
    graph: AppGraph,
    model: TourRequestModel,
    launcher: PaymentLauncher,
    signInShown: MutableState<Boolean>
) {
    prefillFromProfile(graph, model)
    // This call runs only after the suspending prefill above has returned.
    submit(model, graph, launcher, signInShown)
}
