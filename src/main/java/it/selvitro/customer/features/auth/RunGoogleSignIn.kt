/*
 * Delegates Google sign-in to the given flow, suspending until that call returns.
 */
package it.selvitro.customer.features.auth

/** Avvia l'accesso con Google tramite il [SignInFlow]. */
internal suspend fun runGoogleSignIn(flow: SignInFlow) {
    flow.signInWithGoogle()
}
