/*
 * Declares the refresh call, which yields a new session, and server-side sign-out by access token.
 */
package it.selvitro.customer.auth

/** Seam over the server-only refresh + sign-out calls. */
interface GoTrueRefreshing {
    @Throws(AuthError.Server::class)
    suspend fun refresh(refreshToken: String): GoTrueSession

    /** Server-side sign-out. */
    suspend fun signOut(accessToken: String)
}
