package it.selvitro.customer.auth

/** Email-code capability. */
interface EmailAuthenticating {
    /** Sends the sign-in code to [email]. */
    suspend fun sendEmailCode(email: String, locale: String?)

    /** Verifies the code and yields a normal session. */
    @Throws(AuthError.Server::class)
    suspend fun verifyEmailCode(email: String, code: String): GoTrueSession
}
