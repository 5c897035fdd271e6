/*
 * Closed set of rental list filters; only Place carries data, its slug string.
 */
package it.selvitro.customer.features.explore

/**
 * The filter the rentals list applies: by price, nearby, or scoped to a place by its [Place.slug].
 */
sealed interface RentalFilter {
    data object Price : RentalFilter
    data object Near : RentalFilter
    data class Place(val slug: String) : RentalFilter
}
