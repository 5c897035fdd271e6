/*
 * Each call builds a CategoryRoute from the category's name and hands it to the route handler; no
 * other state is kept.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.app.CategoryRoute

/**
 * The card tap callback [CategoryCard] receives: opens the route of the tapped category.
 */
internal class CategoryTapAction(
    private val onRoute: RouteHandler,
    private val category: ExploreCategory,
) : () -> Unit {
    override fun invoke() {
        onRoute(CategoryRoute(category.name))
    }
}
