/*
 * Serializable summary of one route from a departure, with its lowest price, boat count and links;
 * fields with null defaults may be absent, the rest are required.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * The image and web URL are decoded through different serializers.
 */
@Serializable
data class BoatRouteSummary(
    val departure: BoatRoutePage.Place? = null,
    val destinationSlug: String,
    val destination: BoatRoutePage.Place? = null,
    val fromPrice: Double,
    val boatsCount: Int,
    @Serializable(with = TolerantUrlSerializer::class)
    val image: String? = null,
    @Serializable(with = StrictUrlSerializer::class)
    val webUrl: String,
)
