/*
 * Turns a pending trip-documents request in the router into navigation, but only while the session
 * is signed in.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.snapshotFlow
import androidx.navigation.NavHostController

/** Router (tripDocuments) con utente autenticato → tab Viaggi, dettaglio del viaggio e sopra le
 * condizioni di noleggio. Il valore nel router si azzera subito. */
suspend fun tripDocumentsEffect(router: AppRouter, graph: AppGraph, nav: NavHostController) {
    // An id arriving while signed out is kept, not cleared, so a later emission with signed-in
    // true can still handle it.
    snapshotFlow { router.tripDocuments to graph.session.isSignedIn }
        .collect { (id, signedIn) ->
            if (id != null && signedIn) {
                // Clearing first makes the next emission carry a null id, so the same request is
                // never navigated twice.
                router.tripDocuments = null
                navigateToTab(nav, Tab.TRIPS)
                nav.navigate(TripDetailRoute(id))
                // le condizioni vanno sopra il dettaglio
                nav.navigate(RentalContractRoute(id))
            }
        }
}
