/*
 * Removes the top destination from the navigation back stack on each call.
 */
package it.selvitro.customer.app

import androidx.navigation.NavHostController

suspend fun popBackStackOnceEffect(nav: NavHostController) {
    nav.popBackStack()
}
