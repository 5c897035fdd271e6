/*
 * Forwards the boat request, graph and sign-in flag unchanged to submit and suspends until it
 * returns.
 */
package it.selvitro.customer.features.booking

import androidx.compose.runtime.MutableState
import it.selvitro.customer.app.AppGraph

/** Submits the boat request through [submit]. */
internal suspend fun submitBookingIntent(
    request: BoatRequestModel,
    graph: AppGraph,
    signInShown: MutableState<Boolean>,
) {
    submit(request, graph, signInShown)
}
