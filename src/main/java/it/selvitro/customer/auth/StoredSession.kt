package it.selvitro.customer.auth

import kotlinx.serialization.Serializable

/**
 * Snapshot serializzabile della sessione del viaggiatore.
 */
@Serializable
data class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSec: Long,
    val userId: String,
    val email: String?,
    val providers: List<String>,
    val fullName: String?,
)
