/*
 * Unregisters push and then clears the local session. If unregistering throws, the session is not
 * cleared.
 */
package it.selvitro.customer.features.profile

import androidx.compose.runtime.MutableState
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.push.CustomerPush

/**
 * The profile's sign-out: push unregistration, local session clear, then the in-flight flag drops
 * whether or not those steps threw.
 */
suspend fun signOutFromProfile(graph: AppGraph, signingOut: MutableState<Boolean>) {
    try {
        CustomerPush.unregister(graph.pushApi)
        graph.session.signOut()
    } finally {
        // This also runs on an exception or cancellation, leaving the flag false.
        signingOut.value = false
    }
}
