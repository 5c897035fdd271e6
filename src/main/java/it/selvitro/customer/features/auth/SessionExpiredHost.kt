/*
 * Watches the session's expiry and opens the sign-in entry in its session-expired form whenever a
 * new expiry appears, with the expiry's email filled in. Dismissing the sheet clears the expiry.
 * If the customer is still signed in and did not sign out from the sheet, dismissing also reopens
 * the router's last route.
 */
package it.selvitro.customer.features.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import it.selvitro.customer.app.LocalAppGraph

/**
 * The in-flow sign-in shown when a signed-in customer's session expires. It reuses the sign-in entry in the
 * [SignInContext.SessionExpired] shape, carrying the email from the expiry, and when the sheet is dismissed while
 * the customer is still signed in it reopens the screen that was interrupted.
 */
@Composable
fun SessionExpiredHost() {
    val graph = LocalAppGraph.current
    val expiry = graph.session.expiry

    // Holds whether the sheet is visible. It is saveable so the sheet stays open across rotation,
    // and only the effect below sets it to true.
    val shown = rememberSaveable { mutableStateOf(false) }
    // The address from the expiry, handed to the sign-in context. Saved so rotating the screen doesn't wipe it.
    val email = rememberSaveable { mutableStateOf<String?>(null) }
    // Set when they signed out from the sheet, so dismissing it doesn't reopen the last route.
    val signedOut = rememberSaveable { mutableStateOf(false) }

    // Keyed on the expiry's id, so each new expiry opens the sheet again.
    val expiryId = expiry?.id
    LaunchedEffect(expiryId) {
        // The effect also runs when the id becomes null after dismissal, and this null check keeps
        // that run from reopening the sheet.
        if (expiry != null) {
            email.value = expiry.email
            shown.value = true
        }
    }

    SignInEntryHost(
        visible = shown.value,
        context = SignInContext.SessionExpired(email.value),
        false,
        onDismiss = {
            shown.value = false
            graph.session.expiry = null
            // Re-open the screen they were on, unless they signed out from the sheet.
            if (graph.session.isSignedIn && !signedOut.value) {
                // Nothing is reopened when the router has no last route recorded.
                graph.router.lastRoute?.let(graph.router::open)
            }
            signedOut.value = false
        },
        null,
        onSignOut = { g ->
            g.session.expiry = null
            signedOut.value = true
        },
    )
}
