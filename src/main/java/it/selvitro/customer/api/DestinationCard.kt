package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Destination card. */
@Serializable
data class DestinationCard(
    val slug: String,
    val name: String,
    @Serializable(with = TolerantUrlSerializer::class) val imageUrl: String? = null,
    val country: String,
)
