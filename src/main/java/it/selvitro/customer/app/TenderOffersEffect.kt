/*
 * Pushes the stored route with no sign-in check, as soon as the router's tender field becomes
 * non-null.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.snapshotFlow
import androidx.navigation.NavHostController

/** Router (tender) → apre le offerte della gara sopra la pila corrente; il valore nel router
 * si azzera subito. */
suspend fun tenderOffersEffect(router: AppRouter, nav: NavHostController) {
    snapshotFlow { router.tender }
        .collect { route ->
            if (route != null) {
                // Clearing before navigating turns the next emission into null, so each route
                // opens only once.
                router.tender = null
                nav.navigate(route)
            }
        }
}
