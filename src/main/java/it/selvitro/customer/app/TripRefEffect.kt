/*
 * Opens the trip detail for the router's pending trip id, gated on the signed-in state like the
 * documents effect.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.snapshotFlow
import androidx.navigation.NavHostController

/** Router (tripRef) con utente autenticato → tab Viaggi con il dettaglio del viaggio. */
suspend fun tripRefEffect(router: AppRouter, graph: AppGraph, nav: NavHostController) {
    // An id present while signed out is left in place, so a later emission with signed-in true can
    // still open it.
    snapshotFlow { router.tripRef to graph.session.isSignedIn }
        .collect { (id, signedIn) ->
            if (id != null && signedIn) {
                // Resetting before navigating makes the follow-up emission carry null, skipping
                // the block.
                router.tripRef = null
                navigateToTab(nav, Tab.TRIPS)
                nav.navigate(TripDetailRoute(id))
            }
        }
}
