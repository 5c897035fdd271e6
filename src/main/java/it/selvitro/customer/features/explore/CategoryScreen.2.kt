/*
 * Builds the list content for a category screen: a header port chip, plus two LazyListScope
 * builders, one for rental listings and one for boat or product categories. Data comes in from
 * BoatCategoryModel, RentalsNearPayload and CategoryViewModel. User actions go back out through
 * onOpen and onNavigate callbacks or view-model calls such as selectPort and retryBoats. Both
 * builders end with items keyed "footer" and "inset", and Compose lazy lists reject duplicate
 * keys, so only one builder can feed a given list.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.RentalsNearPayload
import it.selvitro.customer.app.BoatRouteRoute
import it.selvitro.customer.app.CategoryRoute
import it.selvitro.customer.app.Departure
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.features.nearby.DepartureWhereCard
import it.selvitro.customer.features.nearby.NearbyLocator

/**
 * The header's port chip, shown only for boat categories that have departures,
 * no nearby port list and a known departure.
 */
@Composable
private fun HeaderPortChip(
    model: BoatCategoryModel,
    departure: Departure?,
    keyOf: (String) -> String,
    viewModel: CategoryViewModel,
) {
    // A non-null ports list means categoryItems shows NearPortsRow for choosing a port, so the
    // chip stays hidden. An empty ports list hides both the chip and the row.
    if (model.showsBoats && model.departures.isNotEmpty() && model.ports == null && departure != null) {
        PortChip(model.port, model.departures, keyOf, viewModel::selectPort)
    }
}

/**
 * Rental sections come from the payload filtered by the view model's rentalFilter. hasNear tells
 * them whether near data arrived at all, as opposed to arriving empty. Picking a rental opens a
 * ProductRoute built from its kind's wire value and slug, with no port.
 */
private fun LazyListScope.rentalItems(
    payload: RentalsNearPayload,
    model: CategoryViewModel,
    onOpen: (ProductRoute) -> Unit,
) {
    rentalSections(
        near = RentalNearList.sections(payload, model.rentalFilter),
        hasNear = payload.near != null,
        onSelected = { onOpen(ProductRoute(it.kind.wire, it.slug)) },
    )
    item(key = "footer") {
        Text(
            "Tariffe indicative. Depositi, SUP e supplementi finali su harborline.",
            modifier = Modifier
                .fillMaxWidth()
                .background(ImsColors.SurfContLow)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            style = Theme.caption,
            color = ImsColors.OnSurfVar,
        )
    }
    // The inset comes last so the final rows can scroll clear of the navigation bar.
    item(key = "inset") { Spacer(Modifier.navigationBarsPadding()) }
}

/**
 * Builds the route for a tapped card. A port is attached only for boat categories, so other
 * products open with a null port even when model.port is set.
 */
private fun ProductRoute(
    product: ProductCard,
    model: BoatCategoryModel,
): ProductRoute = ProductRoute(
    kind = product.kind.wire,
    slug = product.slug,
    port = if (model.showsBoats) model.port else null,
)

/**
 * Items are added in display order: tours link, where-card, boats error, ports row, routes row,
 * cards, footer, inset. Empty or null sources simply skip their item.
 */
private fun LazyListScope.categoryItems(
    model: BoatCategoryModel,
    showDepartureCard: Boolean,
    departure: Departure?,
    cards: List<ProductCard>,
    keyOf: (String) -> String,
    columns: Int,
    onOpen: (ProductCard) -> Unit,
    onNavigate: (Any) -> Unit,
    locator: NearbyLocator,
    pendingDeparture: MutableState<Boolean>,
    viewModel: CategoryViewModel,
) {
    if (model.showsBoats) {
        item(key = "tours-link") {
            ToursLink { onNavigate(CategoryRoute("EXPERIENCES")) }
        }
    }
    // The where-card asks for a location until a departure is known.
    if (showDepartureCard && departure == null) {
        // Picking manually only sets the caller-owned pendingDeparture flag; the caller decides
        // what follows.
        item(key = "where") {
            DepartureWhereCard(
                locator = locator,
                onPickManually = { pendingDeparture.value = true },
            )
        }
    }
    if (model.boatsError != null) {
        item(key = "boats-error") {
            // The retry lambda is remembered per view model, so it stays the same object across
            // recompositions.
            BoatsBanner(onRetry = remember(viewModel) { { viewModel.retryBoats() } })
        }
    }
    model.ports?.takeIf { it.isNotEmpty() }?.let { near ->
        item(key = "ports") {
            NearPortsRow(near, model.port) { key -> viewModel.selectPort(key) }
        }
    }
    model.visibleRoutes?.let { routes ->
        item(key = "routes") {
            // keyOf turns the departure key into the name shown above the routes.
            val name = keyOf(routes.departure)
            // A route's own departure slug is used when present; otherwise the origin is the row's
            // departure key.
            RoutesRow(routes, name) { route ->
                onNavigate(
                    BoatRouteRoute(
                        origin = route.departure?.slug ?: routes.departure,
                        destination = route.destinationSlug,
                    ),
                )
            }
        }
    }
    // With no cards, the footer and inset still appear.
    if (cards.isNotEmpty()) {
        if (model.showsBoats) {
            // Boat cards are listed under the port's display name.
            boatItems(cards, model.port?.let(keyOf), columns, onOpen)
        } else {
            item(key = "grid") { ProductGrid(cards, onOpen) }
        }
    }
    item(key = "footer") {
        Text(
            "Listing freshness tracked via ProductPublicationLog. Prices as published.",
            modifier = Modifier
                .fillMaxWidth()
                .background(ImsColors.SurfContLow)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            style = Theme.caption,
            color = ImsColors.Outline,
        )
    }
    item(key = "inset") { Spacer(Modifier.navigationBarsPadding()) }
}
