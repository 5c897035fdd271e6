/*
 * The account places the router can reopen: the trips list, one trip, or the profile.
 */
package it.selvitro.customer.app

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute

/** An account screen, opened through [AppRouter.open] on its tab. */
sealed interface AccountRoute {
    /** The trips list. */
    data object Trips : AccountRoute

    /** One trip's detail, by booking [ref]. */
    data class Trip(val ref: String) : AccountRoute

    /** The profile. */
    data object Profile : AccountRoute
}

/** The account route [entry] shows, or null for a destination that is not an account screen. */
internal fun accountRouteOf(entry: NavBackStackEntry): AccountRoute? = when {
    entry.destination.hasRoute<TripsRoute>() -> AccountRoute.Trips
    entry.destination.hasRoute<TripDetailRoute>() -> AccountRoute.Trip(entry.toRoute<TripDetailRoute>().ref)
    entry.destination.hasRoute<ProfileRoute>() -> AccountRoute.Profile
    else -> null
}
