/*
 * Wraps a single token string as a kotlinx-serializable data class, encoded as an object with one
 * token field.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class ReviewLinkToken(
    val token: String,
)
