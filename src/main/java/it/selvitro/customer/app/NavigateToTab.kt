/*
 * Switches the nav host to a tab's root: everything above the start destination is popped, then
 * the tab's root route is pushed once.
 */
package it.selvitro.customer.app

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Shows [tab]'s root. The stack is unwound to the start destination (Explore) first, so a re-tap
 * of the current tab returns to its root, and another tab's root lands on top of Explore;
 * launchSingleTop keeps Explore from being pushed twice.
 */
fun navigateToTab(nav: NavHostController, tab: Tab) {
    nav.navigate(tab.route) {
        popUpTo(nav.graph.findStartDestination().id)
        launchSingleTop = true
    }
}
