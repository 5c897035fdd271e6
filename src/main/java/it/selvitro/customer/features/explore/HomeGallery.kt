/*
 * Models one row of the explore home gallery. Each row is tied to a `Vertical`, which supplies its
 * title resource and the category its "View all" opens. A row can hold product cards, transfer
 * routes, or both.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.R
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.TransferRouteCard

/**
 * One horizontal poster row in the explore home's gallery: the products of a single [vertical], plus any transfer
 * routes shown in the row. [isEmpty] lets the caller skip a row with nothing to show.
 */
data class HomeGallery(
    val vertical: Vertical,
    val products: List<ProductCard> = emptyList(),
    /** The row's transfer routes. */
    val routes: List<TransferRouteCard> = emptyList(),
) {
    /**
     * A row counts as empty only when it has neither products nor routes.
     */
    val isEmpty: Boolean get() = products.isEmpty() && routes.isEmpty()

    /** The gallery's rows in stable vertical order. */
    enum class Vertical(
        val title: Int,
        /** Where the row's head ("View all") CTA drills. */
        val category: ExploreCategory,
    ) {
        // Rows follow this declaration order. `title` is a string resource id. SERVICES reuses
        // EXPERIENCES' category, so both rows' "View all" opens the same place.
        BOATS(R.string.boats_home_title, ExploreCategory.BOAT_TOURS),
        STAYS(R.string.explore_row_stays, ExploreCategory.STAYS),
        SCOOTERS(R.string.explore_row_scooters, ExploreCategory.SCOOTERS),
        CARS(R.string.explore_row_cars, ExploreCategory.CARS),
        EXPERIENCES(R.string.explore_row_experiences, ExploreCategory.EXPERIENCES),
        SERVICES(R.string.explore_row_services, ExploreCategory.EXPERIENCES),
        ;
    }
}
