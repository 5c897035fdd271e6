/*
 * Runs Google sign-in as one suspend call. It feeds a nonce hash to the token source and the raw
 * nonce to the GoTrue exchange.
 */
package it.selvitro.customer.auth

/**
 * Native Google sign-in: a fresh raw nonce drives the credential request (its
 * SHA-256 as the Google nonce), and the resulting ID token is exchanged via
 * GoTrue with that same raw nonce.
 *
 * Throws [AuthError.Server] on an exchange failure.
 */
class GoogleSignIn(
    private val source: GoogleIdTokenSource,
    private val goTrue: IdTokenSigningIn,
) {
    @Throws(AuthError.Server::class)
    suspend fun signIn(): GoTrueSession {
        // A new nonce on each call. The token carries its hash, and GoTrue gets the raw value to
        // match.
        val rawNonce = Nonce.raw()
        val hashedNonce = Nonce.sha256(rawNonce)
        val idToken = source.idToken(hashedNonce)
        return goTrue.signInWithIdToken(provider = PROVIDER, idToken = idToken, nonce = rawNonce)
    }

    private companion object {
        const val PROVIDER = "google"
    }
}
