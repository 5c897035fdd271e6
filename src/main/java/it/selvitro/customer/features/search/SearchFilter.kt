/*
 * Defines the chips shown over text search results and what each one lets through. Every chip
 * carries a string resource for its title. It decides which of the payload's destinations,
 * locations and product cards are shown. Product filtering happens locally, on the cards already
 * in the payload. Each category defers to `CategorySource.accepts` with the matching
 * `ExploreCategory`. `isEmptyFor` combines these rules so a filter that would show nothing can be
 * detected.
 */
package it.selvitro.customer.features.search

import it.selvitro.customer.R
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.SearchPayload
import it.selvitro.customer.features.explore.CategorySource
import it.selvitro.customer.features.explore.ExploreCategory

/**
 * The active chip on a search with text. Distinct from the catalog's
 * [ExploreCategory]: search adds an `All` state.
 */
enum class SearchFilter(val title: Int) {
    ALL(R.string.common_all),
    TRANSFERS(R.string.explore_cat_transfers),
    BOAT_TOURS(R.string.explore_cat_private_boats),
    STAYS(R.string.explore_cat_stays),
    SCOOTERS(R.string.explore_cat_scooters),
    CARS(R.string.explore_cat_cars),
    ;

    /** Only `All` lists destinations. */
    val showsDestinations: Boolean get() = this == ALL

    /**
     * Locations appear under both All and Transfers.
     */
    val showsLocations: Boolean get() = this == ALL || this == TRANSFERS

    /**
     * The cards for this filter — from the response's [cards], filtered locally by the
     * catalog's own rule ([CategorySource.accepts]).
     */
    fun products(cards: List<ProductCard>): List<ProductCard> = when (this) {
        // All shows every card unfiltered.
        ALL -> cards
        // Transfers shows no product cards, so its results come only from locations.
        TRANSFERS -> emptyList()
        BOAT_TOURS -> cards.filter { CategorySource.accepts(ExploreCategory.BOAT_TOURS, it) }
        STAYS -> cards.filter { CategorySource.accepts(ExploreCategory.STAYS, it) }
        SCOOTERS -> cards.filter { CategorySource.accepts(ExploreCategory.SCOOTERS, it) }
        // So `isEmptyFor` on TRANSFERS depends only on `payload.locations`.
        CARS -> cards.filter { CategorySource.accepts(ExploreCategory.CARS, it) }
    }

    /**
     * Whether this filter, applied to [payload], yields nothing at all — no shown
     * destinations, no shown locations and no products.
     */
    fun isEmptyFor(payload: SearchPayload): Boolean =
        (!showsDestinations || payload.destinations.isEmpty()) &&
            (!showsLocations || payload.locations.isEmpty()) &&
            products(payload.cards).isEmpty()
}
