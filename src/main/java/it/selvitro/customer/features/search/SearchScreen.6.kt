/*
 * Renders search suggestions from a SearchPayload as a scrollable column of up to three titled
 * sections: destinations, locations and products, in that fixed order. Each row's click hands a
 * route object to onRoute, and the caller decides where to navigate.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.selvitro.customer.R
import it.selvitro.customer.api.SearchPayload
import it.selvitro.customer.app.DestinationRoute
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.features.explore.ProductRow

/**
 * onRoute is typed Any, so the caller must handle every route shape sent here: DestinationRoute,
 * the result of SearchTransfers.destination and the result of productRoute.
 */
@Composable
private fun SuggestionList(
    payload: SearchPayload,
    onRoute: (Any) -> Unit,
) {
    // Padding comes after verticalScroll, so it pads the scrolled content and moves with it
    // instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 8.dp, bottom = BkCustomer.Spacing.xl)
            .testTag("search.suggestions"),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // A section with an empty list is left out entirely, title included; with all three lists
        // empty the column still fills the screen but shows nothing.
        if (payload.destinations.isNotEmpty()) {
            SearchSection(title = stringResource(R.string.search_destinations)) {
                SearchRowsCard(payload.destinations) { item ->
                    val rowStyle = SearchRowStyle.COMPACT
                    DestinationRow(
                        item,
                        rowStyle,
                        remember(onRoute, item) { { onRoute(DestinationRoute(item.slug)) } },
                    )
                }
            }
        }
        if (payload.locations.isNotEmpty()) {
            SearchSection(title = stringResource(R.string.search_locations)) {
                SearchRowsCard(payload.locations) { item ->
                    val rowStyle = SearchRowStyle.COMPACT
                    LocationRow(
                        item,
                        null,
                        style = rowStyle,
                        onClick = remember(onRoute, item) {
                            { onRoute(SearchTransfers.destination(item, null)) }
                        },
                    )
                }
            }
        }
        if (payload.cards.isNotEmpty()) {
            SearchSection(title = stringResource(R.string.search_products)) {
                // Product rows take no SearchRowStyle, unlike the two sections above, and route
                // through productRoute.
                SearchRowsCard(payload.cards) { item ->
                    ProductRow(item, remember(onRoute, item) { { onRoute(productRoute(item)) } })
                }
            }
        }
    }
}
