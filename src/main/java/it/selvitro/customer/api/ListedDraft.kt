package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** A draft row as listed by the backend, identified by its request id. */
@Serializable
internal data class ListedDraft(
    val requestId: String,
)
