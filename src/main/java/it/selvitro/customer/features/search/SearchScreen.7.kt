/*
 * Shows search results for one payload, narrowed by the selected SearchFilter. The caller holds
 * the filter and gets the chosen chip back through onFilter, so a chip tap changes the results
 * only after the caller passes the new filter in. Taps on result cards go out through onRoute.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.SearchPayload
import it.selvitro.customer.api.TransferRouteCard
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkFilterChip
import it.selvitro.customer.features.explore.BrowseFooter

// Lays out the search filter chips, the result sections and the footer.
@Composable
private fun Results(
    payload: SearchPayload,
    filter: SearchFilter,
    onFilter: (SearchFilter) -> Unit,
    routes: List<TransferRouteCard>,
    onRoute: (Any) -> Unit,
) {
    // A hidden category becomes an empty list, so its section below is left out rather than drawn
    // with no cards.
    val destinations = if (filter.showsDestinations) payload.destinations else emptyList()
    val locations = if (filter.showsLocations) payload.locations else emptyList()
    // The filter narrows the raw product cards itself; this function only checks whether anything
    // is left.
    val products = filter.products(payload.cards)
    Column(Modifier.fillMaxSize().testTag("search.results")) {
        // The chip row is outside the vertical scroll, so it stays at the top while the results
        // scroll. It scrolls sideways when the chips are wider than the screen.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = BkCustomer.Spacing.page),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // There is one chip per enum entry, in declaration order. The chip equal to the
            // current filter is marked selected both on screen and in semantics.
            SearchFilter.entries.forEach { chip ->
                val label = stringResource(chip.title)
                BkFilterChip(
                    label, chip == filter, remember(onFilter, chip) { { onFilter(chip) } },
                    modifier = Modifier.testTag("search.filter.${chip.name.lowercase()}")
                        .semantics { selected = chip == filter },
                )
            }
        }
        // weight(1f) gives the list the height left below the chip row, so it scrolls inside the
        // bounds set by the outer fillMaxSize.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(top = 12.dp, bottom = BkCustomer.Spacing.l),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The empty-state message is decided by the filter checking the whole payload, not by
            // the three lists above. It includes the query text.
            if (filter.isEmptyFor(payload)) {
                Text(
                    stringResource(R.string.search_filter_empty, payload.query),
                    Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page).padding(top = BkCustomer.Spacing.xl)
                        .testTag("search.filterEmpty"),
                    textAlign = TextAlign.Center,
                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                )
            }
            if (destinations.isNotEmpty()) {
                SearchSection(stringResource(R.string.search_destinations)) {
                    destinations.forEach { RouteCardView(it, onRoute) }
                }
            }
            if (locations.isNotEmpty()) {
                SearchSection(stringResource(R.string.search_locations)) {
                    // Each location is paired with the first route whose id equals its routeId. If
                    // no route matches, null is passed.
                    locations.forEach { location ->
                        LocationRouteCard(
                            location,
                            routes.firstOrNull { it.id == location.routeId },
                            onRoute,
                        )
                    }
                }
            }
            if (products.isNotEmpty()) {
                SearchSection(stringResource(R.string.search_products)) {
                    products.forEach { ProductResultCard(it, onRoute) }
                }
            }
            // The footer always ends the scrolled content, even when the empty-state message is
            // shown.
            BrowseFooter()
        }
    }
}
