/*
 * Picks which transfer route to price for a tapped destination and turns it into a quote route.
 * route keeps routes whose toSlug matches, takes the lowest non-null priceFrom (the first on
 * ties), else the first match, else null. destination then uses both slugs of that route, or only
 * the location slug when none matched.
 */
package it.selvitro.customer.features.search

import it.selvitro.customer.api.TransferLocationRef
import it.selvitro.customer.api.TransferRouteCard
import it.selvitro.customer.app.TransferQuoteRoute

/**
 * Pricing a tapped transfer destination.
 *
 * The cheapest priced route arriving at the destination, else the first route arriving there, else the
 * bare destination.
 */
object SearchTransfers {

    fun route(to: TransferLocationRef, routes: List<TransferRouteCard>): TransferRouteCard? {
        val arriving = routes.filter { it.toSlug == to.slug }
        return arriving.filter { it.priceFrom != null }
            .minByOrNull { it.priceFrom!! }
            ?: arriving.firstOrNull()
    }

    fun destination(location: TransferLocationRef, shown: TransferRouteCard?): TransferQuoteRoute =
        if (shown != null) TransferQuoteRoute(shown.fromSlug, shown.toSlug) else TransferQuoteRoute(location.slug)
}
