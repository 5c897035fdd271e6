/*
 * Loads product cards offered as alternatives to a trip, given its ref.
 */
package it.selvitro.customer.api

/** Alternatives for a trip. */
interface TripAlternativesLoading {
    suspend fun tripAlternatives(ref: String): List<ProductCard>
}
