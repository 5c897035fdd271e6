/*
 * Prefills the request from the profile and then starts the tender step, with both calls sharing
 * the same model, graph and state holders.
 */
package it.selvitro.customer.features.product

import androidx.compose.runtime.MutableState

import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.transfer.VerticalTenderModel

/** Prefills the request from the profile, then starts the tender step. */
internal suspend fun prefillThenStartTender(
    graph: AppGraph,
    model: TourRequestModel,
    tender: VerticalTenderModel,
    strings: Strings,
    close: () -> Unit,
    step: MutableState<Int>,
    tenderAfterSignIn: MutableState<Boolean>,
    signInShown: MutableState<Boolean>
) {
    prefillFromProfile(graph, model)
    // The tender step begins only after the suspending prefill above has returned.
    tenderStartBlock(model, graph, tender, strings, close, step, tenderAfterSignIn, signInShown)
}
