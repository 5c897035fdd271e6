/*
 * A fun interface, so a suspending lambda can serve as the token source.
 */
package it.selvitro.customer.auth

/** Seam for platform credential retrieval: yields the Google ID token for the
 * given hashed nonce, as-is — the client never decodes it. */
fun interface GoogleIdTokenSource {
    suspend fun idToken(hashedNonce: String): String
}
