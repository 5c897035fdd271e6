/*
 * Holds a serializable boat route page: destination and boats default to null and empty when
 * missing, but destinationSlug is always required, and boats and webUrl are decoded by custom
 * serializers.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Boat route page between a departure and an optional destination, with the
 * boats offered on it, the lowest price and the page's web address.
 */
@Serializable
data class BoatRoutePage(
    val departure: Place,
    val destination: Place? = null,
    val destinationSlug: String,
    @Serializable(with = LossyBoatRouteBoats::class)
    val boats: List<BoatRouteBoat> = emptyList(),
    val fromPrice: Double,
    @Serializable(with = StrictUrlSerializer::class)
    val webUrl: String,
) {
    /**
     * Describes both departure and destination; locationSlug becomes null when the input omits it.
     */
    @Serializable
    data class Place(
        val slug: String,
        val name: String,
        val locationSlug: String? = null,
    )
}
