/*
 * Decides which product cards belong to each explore category and which searches feed it, and
 * builds a deduplicated card list from home sections and search results. Boat tours take their
 * cards only from a separately supplied boat list in merge, while other categories use the list
 * built by base. Both paths end in distinct, which applies accepts and drops repeats.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.ProductKind

/** Maps an explore category to its product cards. */
object CategorySource {

    /** Does this card belong to the page? Scooters exclude cars. */
    fun accepts(category: ExploreCategory, card: ProductCard): Boolean = when (category) {
        ExploreCategory.BOAT_TOURS -> card.kind == ProductKind.BOAT
        ExploreCategory.STAYS -> card.kind == ProductKind.STAY
        // A scooter card flagged isCar is rejected here, while CARS takes any isCar card whatever
        // its kind.
        ExploreCategory.SCOOTERS -> card.kind == ProductKind.SCOOTER && !card.isCar
        ExploreCategory.CARS -> card.isCar
        ExploreCategory.EXPERIENCES -> card.kind == ProductKind.TOUR || card.kind == ProductKind.SERVICE
        // TRANSFERS accepts nothing, so its lists are always empty.
        ExploreCategory.TRANSFERS -> false
    }

    /** Search terms run for the category. */
    fun queries(category: ExploreCategory, language: String): List<String> = when (category) {
        ExploreCategory.BOAT_TOURS, ExploreCategory.EXPERIENCES, ExploreCategory.TRANSFERS -> emptyList()
        ExploreCategory.STAYS -> listOf("villa")
        ExploreCategory.SCOOTERS -> listOf("scooter", "vespa")
        ExploreCategory.CARS -> listOf("car")
    }

    /** Builds the feed candidates and merges them with [boats]. */
    fun products(
        category: ExploreCategory,
        home: HomePayload,
        found: List<ProductCard>,
        boats: List<ProductCard> = emptyList(),
        port: String? = null,
    ): List<ProductCard> = merge(category, base(category, home, found), boats, port)

    /** Feed-only sections. */
    fun base(category: ExploreCategory, home: HomePayload, found: List<ProductCard>): List<ProductCard> {
        val candidates: List<ProductCard> = when (category) {
            // Boat tours have no feed candidates here; merge swaps in the boats list instead.
            ExploreCategory.BOAT_TOURS -> emptyList()
            ExploreCategory.STAYS -> home.featuredStays + found
            ExploreCategory.SCOOTERS -> home.scooters + found
            ExploreCategory.CARS -> home.cars + found
            ExploreCategory.EXPERIENCES -> home.popular + home.services + found
            ExploreCategory.TRANSFERS -> emptyList()
        }
        return distinct(category, candidates)
    }

    fun merge(
        category: ExploreCategory,
        base: List<ProductCard>,
        boats: List<ProductCard>,
        @Suppress("UNUSED_PARAMETER") port: String?,
    ): List<ProductCard> {
        // Only BOAT_TOURS uses boats; every other category ignores both boats and port.
        val candidates = if (category == ExploreCategory.BOAT_TOURS) boats else base
        return distinct(category, candidates)
    }

    private fun distinct(category: ExploreCategory, candidates: List<ProductCard>): List<ProductCard> {
        val seen = HashSet<String>()
        // Keyed on kind wire plus id, so the same id under two kinds is kept twice; the first
        // occurrence wins, so home sections listed earlier outrank search results.
        return candidates.filter { card ->
            accepts(category, card) && seen.add("${card.kind.wire}|${card.id}")
        }
    }
}
