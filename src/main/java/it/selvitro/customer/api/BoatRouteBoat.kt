/*
 * Serializable boat listing for a route: operator, specs, pricing, durations and cancellation
 * terms, with both URL fields read through custom serializers and a derived photo list.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Fields without defaults, such as fuelIncluded, cancellation, durations and fromPrice, must be
 * present when decoding.
 */
@Serializable
data class BoatRouteBoat(
    val id: String,
    val slug: String,
    val name: String,
    val operatorName: String,
    @Serializable(with = TolerantUrlSerializer::class)
    val image: String? = null,
    val images: List<String> = emptyList(),
    val lengthM: Double? = null,
    val maxGuests: Int? = null,
    val speedKnots: Double? = null,
    val locationSlug: String? = null,
    val model: String? = null,
    val description: String? = null,
    val fuelIncluded: Boolean,
    val includedItems: List<String> = emptyList(),
    val cancellation: Cancellation,
    val durations: List<BoatRouteDuration>,
    val fromPrice: Double,
    val itinerary: String? = null,
    val dayPlan: String? = null,
    @Serializable(with = StrictUrlSerializer::class)
    val webUrl: String,
) {
    // Normalized gallery URLs, falling back to the single cover image when none are usable.
    val photoUrls: List<String?> get() {
        // Entries that normalize to null are dropped.
        val gallery = images.mapNotNull(ImageUrls::normalize)
        // If every entry is dropped and image is null, this returns a one-element list holding
        // null rather than an empty list.
        return gallery.ifEmpty { listOf(image) }
    }

    @Serializable
    data class Cancellation(
        val freeHours: Int,
        val feePercent: Int,
        val weatherRefund: Boolean,
        val text: String? = null,
    )
}
