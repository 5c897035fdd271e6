/*
 * Reply to a request that sends a verification code: where it went and how long it stays valid.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** A verification code was sent to [target] (the phone or email); it expires in [expiresInSec]. */
@Serializable
data class CodeSent(
    val expiresInSec: Int,
    val target: String,
)
