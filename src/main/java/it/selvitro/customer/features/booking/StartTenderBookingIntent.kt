/*
 * Wraps startTender so callers can begin a tender booking with one suspending call. Every
 * argument, including both sign-in flags and the close callback, is passed through unchanged and
 * in the same order.
 */
package it.selvitro.customer.features.booking

import androidx.compose.runtime.MutableState
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.transfer.VerticalTenderModel

/** Hands the boat request on to the tender through [startTender]. */
@Suppress("LongParameterList")
internal suspend fun startTenderBookingIntent(
    request: BoatRequestModel,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    close: () -> Unit,
    tenderAfterSignIn: MutableState<Boolean>,
    signInShown: MutableState<Boolean>,
) {
    // Suspends until startTender returns, so the caller resumes only after the tender step
    // finishes.
    startTender(request, graph, tender, strings, close, tenderAfterSignIn, signInShown)
}
