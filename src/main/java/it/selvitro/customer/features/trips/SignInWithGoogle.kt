/*
 * Forwards to the given flow's Google sign-in and suspends until it returns.
 */
package it.selvitro.customer.features.trips

import it.selvitro.customer.features.auth.SignInFlow

/** Runs the Google sign-in flow. */
internal suspend fun signInWithGoogle(socialFlow: SignInFlow) {
    socialFlow.signInWithGoogle()
}
