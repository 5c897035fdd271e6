/*
 * Shows a port's boat routes as a titled section: a heading with the route count above a
 * horizontally scrolling row of route cards. RoutesRow measures the available width once and gives
 * every card the same width, so about two cards show at a time. Tapping a card passes its route
 * summary to the caller's callback.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import it.selvitro.customer.R
import it.selvitro.customer.api.BoatRouteSummary
import it.selvitro.customer.design.BkCustomer

private val RouteCardMaxWidth = 240.dp

@Composable
private fun RoutesRow(
    routes: BoatCategoryModel.PortRoutes,
    portName: String,
    onOpen: (BoatRouteSummary) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth().testTag("category.routes")) {
        // Two cards share the width left after the page padding and the gap between them.
        val itemWidth = ((maxWidth - BkCustomer.Spacing.page * 2) - BkCustomer.Spacing.m) / 2
        // The result is capped at RouteCardMaxWidth on wide screens, and floored at zero when the
        // width is smaller than the padding plus gap. For example, 600dp with 16dp page padding
        // and a 12dp gap gives (600 − 32 − 12) / 2 = 278dp, which is capped to 240dp.
        val cardWidth = itemWidth.coerceIn(0.dp, RouteCardMaxWidth)
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        ) {
            // The title takes portName as its format argument and shows the number of routes as
            // its count.
            CountedTitle(stringResource(R.string.boat_route_routes_from, portName), routes.routes.size)
            // IntrinsicSize.Max makes the row as tall as its tallest card. Because padding comes
            // after horizontalScroll, the inset belongs to the scrolled content, so the end cards
            // can still scroll to the screen edge.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .height(IntrinsicSize.Max)
                    .padding(horizontal = BkCustomer.Spacing.page),
                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            ) {
                // Each card's test tag uses its destinationSlug.
                routes.routes.forEach { summary ->
                    BoatRouteCardView(
                        route = summary,
                        modifier = Modifier
                            .width(cardWidth)
                            .clickable(role = Role.Button) { onOpen(summary) }
                            .testTag("category.route.${summary.destinationSlug}"),
                    )
                }
            }
        }
    }
}
