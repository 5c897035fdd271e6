/*
 * Renders a boat-route offer's durations as a wrapping set of tappable tiles, each showing a label
 * and a formatted price. The caller owns the selection: it passes the current selectedKey and
 * receives the tapped key through onSelect. Each tile compares its own key with selectedKey to
 * pick its colours, border width and its selected semantics state.
 */
package it.selvitro.customer.features.boatroute

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.api.BoatRouteDuration
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.rememberStrings

/**
 * The selectable durations of one boat-route offer, each showing its label and formatted price.
 * Options wrap rather than scrolling, and each one is a merged, selectable radio-button item.
 */
@Composable
public fun RouteDurationPicker(
    durations: List<BoatRouteDuration>,
    selectedKey: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fetched once per composition and reused when formatting every tile's price.
    val strings = rememberStrings()
    // One shape is shared by the clip, background and border, so the ripple, fill and outline all
    // follow the same corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // Tiles wrap onto new lines instead of scrolling, with 8dp gaps both between tiles and between
    // lines.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An empty list renders an empty row. A null selectedKey leaves every tile inactive, and
        // two durations with the same key would both appear selected.
        durations.forEach { duration ->
            val active = duration.key == selectedKey
            // Modifier order matters here: clipping before clickable keeps the ripple inside the
            // rounded shape, and padding after clickable makes the whole tile tappable. Merged
            // semantics let the label and price be announced as one selectable radio item.
            Column(
                modifier = Modifier
                    .heightIn(min = BkCustomer.Size.minTouch)
                    .clip(shape)
                    .background(if (active) BkColor.card2 else BkColor.card, shape)
                    .border(if (active) 2.dp else 1.dp, if (active) BkColor.azure2 else BkColor.line2, shape)
                    .clickable(role = Role.RadioButton) { onSelect(duration.key) }
                    .semantics(mergeDescendants = true) { selected = active }
                    .padding(horizontal = 14.dp, vertical = 9.dp)
                    .testTag("boatRoute.duration.${duration.key}"),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The label is capped at two lines.
                Text(
                    duration.label,
                    maxLines = 2,
                    style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                )
                // The price turns azure when its tile is active and muted otherwise.
                Text(
                    BoatRoutePresentation.price(duration.price, strings),
                    style = TextStyle(
                        color = if (active) BkColor.azure2 else BkColor.muted,
                        fontSize = 13.sp,
                    ),
                )
            }
        }
    }
}
