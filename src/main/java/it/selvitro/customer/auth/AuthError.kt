/*
 * Closed set of authentication failures, thrown as exceptions so callers can catch them and match
 * every case with when.
 */
package it.selvitro.customer.auth

/**
 * Errori di autenticazione normalizzati.
 */
sealed class AuthError : Exception() {
    data object InvalidEmail : AuthError()
    data object InvalidOrExpiredCode : AuthError()
    data class RateLimited(val retryAfter: Int) : AuthError()
    data object SessionExpired : AuthError()
    data object Offline : AuthError()
    /**
     * Also thrown when a second Google sign-in starts while one is still open.
     */
    data object Cancelled : AuthError()
    data object ProviderUnavailable : AuthError()
    data class Server(val status: Int) : AuthError()
}
