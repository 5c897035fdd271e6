/*
 * Defines the kotlinx.serialization model for an operator's public profile, with nested Review and
 * Vehicle types filling its two lists. Only slug and name lack defaults, so decoding fails without
 * them, while every other key may be missing and falls back to null, zero or an empty list.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Public operator profile: identity, an average rating, trip count, member-since year, plus
 * lists of public reviews and vehicles.
 *
 * [tripsCount] and [memberSinceYear] are optional and nullable; they stay null when the
 * response doesn't carry them.
 */
@Serializable
data class OperatorProfile(
    val slug: String,
    val name: String,
    @Serializable(with = TolerantUrlSerializer::class) val avatarUrl: String? = null,
    val rating: Double? = null,
    val reviewCount: Int = 0,
    /** Completed trips. Null when absent. */
    val tripsCount: Int? = null,
    /** Calendar year the operator joined. Null when absent. */
    val memberSinceYear: Int? = null,
    /** Reviews are decoded leniently. */
    @Serializable(with = LossyProfileReviews::class) val reviews: List<Review> = emptyList(),
    /** Public vehicles, decoded leniently. */
    @Serializable(with = LossyProfileVehicles::class) val vehicles: List<Vehicle> = emptyList(),
) {
    /**
     * Every field has a default, so an entry with none of these keys still decodes as a review
     * with no author, rating 0, empty text and no date.
     */
    @Serializable
    data class Review(
        val author: String? = null,
        val rating: Int = 0,
        val text: String = "",
        val date: String? = null,
    )

    /**
     * A missing name becomes an empty string rather than null, while type, seats and coverUrl stay
     * null when absent.
     */
    @Serializable
    data class Vehicle(
        val name: String = "",
        val type: String? = null,
        val seats: Int? = null,
        @Serializable(with = TolerantUrlSerializer::class) val coverUrl: String? = null,
    )
}
