/*
 * Maps each sort option to a title string resource and reorders product cards by price or rating
 * with a comparator that keeps source order on ties.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.R
import it.selvitro.customer.api.ProductCard

/** Sort options. [POPULAR] keeps the source order. */
enum class CategorySort {
    POPULAR, PRICE, RATING;

    /**
     * String resource id for the option's label.
     */
    val title: Int
        get() = when (this) {
            POPULAR -> R.string.category_sort_popular
            PRICE -> R.string.category_sort_price
            RATING -> R.string.category_sort_rating
        }

    /** Unpriced / unrated cards fall to the bottom, so "cheapest" leads with real prices. */
    fun apply(cards: List<ProductCard>): List<ProductCard> = when (this) {
        POPULAR -> cards
        // Lower priceFrom ranks first.
        PRICE -> ranked(cards, { it.priceFrom }) { a, b -> a < b }
        // Higher rating ranks first.
        RATING -> ranked(cards, { it.rating }) { a, b -> a > b }
    }

    private fun ranked(
        cards: List<ProductCard>,
        value: (ProductCard) -> Double?,
        better: (Double, Double) -> Boolean,
    ): List<ProductCard> = cards.withIndex()
        .sortedWith { a, b ->
            val av = value(a.value)
            val bv = value(b.value)
            when {
                // Ties and double nulls fall back to the original index, so equal cards keep
                // source order; e.g. prices [null, 5, 3] at indices 0, 1, 2 sort to 3, 5, null.
                av == null && bv == null -> a.index.compareTo(b.index)
                av == null -> 1
                bv == null -> -1
                av == bv -> a.index.compareTo(b.index)
                better(av, bv) -> -1
                else -> 1
            }
        }
        .map { it.value }
}
