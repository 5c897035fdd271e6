/*
 * Runs the step that follows prefilling a booking. prefill updates the request first, then the
 * tenderAfterSignIn flag chooses between resuming a deferred tender and a plain submit.
 */
package it.selvitro.customer.features.booking

import androidx.compose.runtime.MutableState
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.transfer.VerticalTenderModel

/**
 * Prefills the request, then either resumes a tender deferred by sign-in (clearing the
 * flag first) or submits the request directly.
 */
@Suppress("LongParameterList")
internal suspend fun prefillBookingIntent(
    graph: AppGraph,
    request: BoatRequestModel,
    tenderAfterSignIn: MutableState<Boolean>,
    tender: VerticalTenderModel,
    strings: Strings,
    close: () -> Unit,
    signInShown: MutableState<Boolean>,
) {
    // Runs before either branch, so both act on the prefilled request.
    prefill(graph, request)
    if (tenderAfterSignIn.value) {
        // The flag is cleared before startTender, so a later pass here submits unless startTender
        // sets the flag again.
        tenderAfterSignIn.value = false
        startTender(request, graph, tender, strings, close, tenderAfterSignIn, signInShown)
    } else {
        submit(request, graph, signInShown)
    }
}
