package it.selvitro.customer.auth

import java.time.Instant

/** A live GoTrue session. [expiresAt] is an absolute instant. */
data class GoTrueSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Instant,
    val user: GoTrueUser,
)
