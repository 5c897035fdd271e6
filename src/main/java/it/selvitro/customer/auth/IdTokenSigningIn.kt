/*
 * Declares the exchange of a provider ID token and raw nonce for a session.
 */
package it.selvitro.customer.auth

/** Seam over the public ID-token grant. */
interface IdTokenSigningIn {
    @Throws(AuthError.Server::class)
    suspend fun signInWithIdToken(provider: String, idToken: String, nonce: String): GoTrueSession
}
