/*
 * Returns the resolved home payload together with the category's filtered feed cards, so callers
 * can keep the payload for later calls.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.api.HomeLoading
import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.Searching

/**
 * Fetches the data for one explore category. The home payload is reused when [home] is given,
 * otherwise it is loaded. The category's search queries are then run, and the results are merged
 * with the home sections.
 */
object CategoryLoader {
    suspend fun load(
        category: ExploreCategory,
        language: String,
        home: HomePayload?,
        homeLoader: HomeLoading,
        searching: Searching,
    ): Pair<HomePayload, List<ProductCard>> {
        // A non-null home skips homeLoader.home() entirely.
        val payload = home ?: homeLoader.home()
        val found = buildList {
            // Searches run one after another in query order; a category with no queries gives an
            // empty list, and a failing search ends load with its exception.
            for (query in CategorySource.queries(category, language)) addAll(searching.search(query).products)
        }
        return payload to CategorySource.base(category, payload, found)
    }
}
