package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** A location reference by slug and display name. */
@Serializable
data class TransferLocationRef(
    val slug: String,
    val name: String,
)
