/*
 * Renders search results: destinations and transfer locations become CARD-style rows inside
 * SearchRowsCard, while products go to ProductGrid. Each click handler is held in remember, keyed
 * on onNavigate and the data it captures, and passes a route object to onNavigate.
 */
package it.selvitro.customer.features.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.customer.api.DestinationCard
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.TransferLocationRef
import it.selvitro.customer.api.TransferRouteCard
import it.selvitro.customer.app.DestinationRoute
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.features.explore.ProductGrid

// Builders for the destination, location and product rows of the results list, and
// the helper that turns a product card into a route.

@Composable
private fun resultsDestinationRows(
    destinations: List<DestinationCard>,
    onNavigate: (Any) -> Unit,
) {
    SearchRowsCard(destinations) { destination ->
        val goTo = remember(onNavigate, destination) {
            { onNavigate(DestinationRoute(destination.slug)); Unit }
        }
        DestinationRow(destination = destination, style = SearchRowStyle.CARD, onClick = goTo)
    }
}

@Composable
private fun resultsLocationRows(
    locations: List<TransferLocationRef>,
    routes: List<TransferRouteCard>,
    onNavigate: (Any) -> Unit,
) {
    SearchRowsCard(locations) { location ->
        val route = SearchTransfers.route(location, routes)
        // The matched route is looked up on every composition and is part of the key, so if a
        // changed routes list gives a different match, the handler is rebuilt instead of
        // navigating with the old one.
        val goto = remember(onNavigate, location, route) {
            { onNavigate(SearchTransfers.destination(location, route)); Unit }
        }
        LocationRow(location = location, route = route, style = SearchRowStyle.CARD, onClick = goto)
    }
}

@Composable
private fun resultsProductRows(
    products: List<ProductCard>,
    onNavigate: (Any) -> Unit,
) {
    // One handler serves the whole grid because the clicked card arrives as its argument, so only
    // onNavigate needs to key it.
    val onCardClick = remember(onNavigate) { { card: ProductCard -> onNavigate(productRoute(card)) } }
    // Products are shown as a card grid, not as list rows.
    ProductGrid(products = products, onCardClick = onCardClick)
}

/** Builds the route for a product card from its `kind` and slug. */
private fun productRoute(card: ProductCard): ProductRoute =
    ProductRoute(kind = card.kind.wire, slug = card.slug)
