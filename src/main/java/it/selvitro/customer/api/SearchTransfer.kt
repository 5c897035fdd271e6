/*
 * Serializable transfer route between two places, each given by slug and name; price, vehicle,
 * image URL and minutes are optional and default to null when absent.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class SearchTransfer(
    val fromSlug: String,
    val toSlug: String,
    val fromName: String,
    val toName: String,
    @Serializable(with = LenientDoubleSerializer::class) val priceFrom: Double? = null,
    val vehicle: String? = null,
    @Serializable(with = TolerantUrlSerializer::class) val imageUrl: String? = null,
    @Serializable(with = LenientNullableIntSerializer::class) val minutes: Int? = null,
)
