/*
 * Runs the sheet prefill on the model and then starts the tender. The tender therefore works on
 * whatever the prefill wrote into that same model instance.
 */
package it.selvitro.customer.features.booking

import androidx.compose.runtime.MutableState
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.transfer.VerticalTenderModel

/** Prefill, then start the tender (see [rentalRequestSheetStartTender]). */
suspend fun prefillThenStartTender(
    graph: AppGraph, model: RentalRequestModel, tender: VerticalTenderModel, strings: Strings,
    close: () -> Unit, tenderAfterSignIn: MutableState<Boolean>, signInShown: MutableState<Boolean>,
) {
    // Suspends until the prefill finishes, so the tender start below never runs ahead of it.
    rentalRequestSheetPrefill(graph, model)
    rentalRequestSheetStartTender(model, graph, tender, strings, close, tenderAfterSignIn, signInShown)
}
