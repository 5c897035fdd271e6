/*
 * Serializable record pairing a product card with an optional place and minute count.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Place and minutes default to null, so encoded input may omit them.
 */
@Serializable
data class SearchPlaced(
    val card: ProductCard,
    val place: PlaceRef? = null,
    @Serializable(with = LenientNullableIntSerializer::class)
    val minutes: Int? = null,
)
