package it.selvitro.customer.auth

/**
 * Provider del bearer token del viaggiatore.
 */
interface TravelerAuthProvider {
    /** Ritorna il token di accesso corrente. */
    suspend fun accessToken(): String

    /** Forza il rinnovo del token e ritorna quello nuovo. */
    suspend fun forceRefresh(): String

    /** Segna il token corrente come scaduto. */
    fun expire()
}
