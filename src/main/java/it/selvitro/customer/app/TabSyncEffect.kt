/*
 * Keeps the tab shown by the navigation host in step with the router's tab.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.snapshotFlow
import androidx.navigation.NavHostController

/** Router esterno → tab del dock attivo. */
suspend fun tabSyncEffect(router: AppRouter, nav: NavHostController) {
    // snapshotFlow emits only when the tab changes, and the mismatch check skips navigating to an
    // already current tab.
    snapshotFlow { router.tab }.collect { target ->
        if (currentTab(nav.currentBackStack.value) != target) navigateToTab(nav, target)
    }
}
