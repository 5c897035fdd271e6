/*
 * Serializable record: jobId is required; the other three fields default to null.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class TenderStarted(
    val jobId: String,
    val ref: String? = null,
    val reused: Boolean? = null,
    val guestToken: String? = null,
)
