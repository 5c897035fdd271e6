/*
 * Generates random 32-byte nonces as 64 hex characters and hashes strings with SHA-256 into
 * lowercase hex.
 */
package it.selvitro.customer.auth

import java.security.MessageDigest
import java.security.SecureRandom

/** Raw OIDC nonce + its SHA-256 (hex). Credential Manager uses the hash as the
 * Google nonce; GoTrue uses the raw value. */
object Nonce {
    private val random = SecureRandom()

    fun raw(): String = ByteArray(32).also(random::nextBytes).toHex()

    fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).toHex()

    /**
     * Masking with 0xff turns a negative byte such as -1 into ff, always two digits.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
