/*
 * Holds Compose state for tab selection and hand-offs between screens, so writes here recompose
 * any reader. open sets the tab and then stores the route in pending for the target screen to pick
 * up. The other nullable fields carry values handed between screens.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Cross-screen navigation + hand-off state for the signed-in shell. Screens signal intent here
 * (the selected [tab], a [pending] account route, hand-over values) instead of navigating directly.
 */
class AppRouter(initial: Tab = Tab.EXPLORE) {
  /**
   * The selected tab, starting at the constructor's initial value.
   */
  var tab by mutableStateOf(initial)
  /** The account route the user was on before leaving it. */
  var lastRoute by mutableStateOf<AccountRoute?>(null)
  /** The label for returning to [lastRoute]; null = no specific label. */
  var lastRouteLabel by mutableStateOf<String?>(null)
  /**
   * Set by open together with the matching tab. It stays set until something assigns it again.
   */
  var pending by mutableStateOf<AccountRoute?>(null)
  var tripDocuments by mutableStateOf<String?>(null)
  /** An incoming link waiting to be handled. */
  var link by mutableStateOf<IncomingLink?>(null)
  /** A trip reference handed over to be opened. */
  var tripRef by mutableStateOf<String?>(null)
  /** A tender offers target handed over to be opened. */
  var tender by mutableStateOf<TenderOffersRoute?>(null)

  /** Open an account route from anywhere — Trips routes on Trips, Profile on Profile. */
  fun open(route: AccountRoute) {
    // This when is exhaustive over AccountRoute, so adding a route type requires a branch here to
    // pick its tab.
    tab = when (route) {
      AccountRoute.Trips, is AccountRoute.Trip -> Tab.TRIPS
      AccountRoute.Profile -> Tab.PROFILE
    }
    // Assigned after tab, so the route is stored with its tab already selected.
    pending = route
  }
}
