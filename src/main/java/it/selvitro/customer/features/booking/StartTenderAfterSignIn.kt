/*
 * Forwards a tender start unchanged to rentalRequestSheetStartTender. It behaves exactly as that
 * function does for the same model, tender, strings, close callback and both flags.
 */
package it.selvitro.customer.features.booking

import androidx.compose.runtime.MutableState
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.transfer.VerticalTenderModel

/** Starts the tender (see [rentalRequestSheetStartTender]). */
suspend fun startTenderAfterSignIn(
    model: RentalRequestModel, graph: AppGraph, tender: VerticalTenderModel, strings: Strings,
    close: () -> Unit, tenderAfterSignIn: MutableState<Boolean>, signInShown: MutableState<Boolean>,
) {
    rentalRequestSheetStartTender(model, graph, tender, strings, close, tenderAfterSignIn, signInShown)
}
