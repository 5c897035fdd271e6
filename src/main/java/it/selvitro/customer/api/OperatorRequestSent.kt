/*
 * Serializable message payload carrying an optional thread ID.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * The null default lets input without threadId still decode.
 */
@Serializable
data class OperatorRequestSent(
    val threadId: String? = null,
)
