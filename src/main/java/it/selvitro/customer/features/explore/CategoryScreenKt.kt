/*
 * Draws a sideways-scrolling row of port cards under a heading. Each card shows the port's short
 * name, a travel-time line, a boat count and an optional starting price. Selection is not stored
 * here: the caller passes the selected slug and gets a slug back through onSelect when a card is
 * tapped, so the highlight only moves once the caller recomposes with the new value. Text comes
 * both from stringResource and from the rememberStrings helper, which also supplies plural-aware
 * counts and the language used to format euro prices.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.NearPort
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money

@Composable
private fun NearPortsRow(
    list: List<NearPort>,
    selected: String,
    onSelect: (String) -> Unit
) {
    val strings = rememberStrings()
    Column(Modifier.fillMaxWidth().testTag("category.ports"), Arrangement.spacedBy(BkCustomer.Spacing.m), Alignment.Start) {
        Text(
            stringResource(R.string.nearby_ports_title),
            modifier = Modifier.padding(horizontal = BkCustomer.Spacing.page).semantics { heading() },
            style = TextStyle(color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        )
        // IntrinsicSize.Max on the row, together with fillMaxHeight on each card, gives every card
        // the height of the tallest one. For example, a card with a price line sets the height for
        // a neighbour without one. The padding comes after horizontalScroll, so the page inset is
        // part of the scrolled content rather than a fixed margin.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).height(IntrinsicSize.Max).padding(horizontal = BkCustomer.Spacing.page),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (port in list) {
                // A card counts as selected only by slug equality. A selected value that matches
                // no port highlights nothing, and duplicate slugs would highlight every match.
                val isSelected = port.slug == selected
                val shape = RoundedCornerShape(BkCustomer.Radius.card)
                var cardModifier = Modifier.width(150.dp).fillMaxHeight()
                // The background and the border share one shape, so the border follows the rounded
                // corners. A selected card differs by its card2 fill, a 1.5dp azure border instead
                // of 1dp, and its semantics flag.
                cardModifier = cardModifier.background(if (isSelected) BkColor.card2 else BkColor.card, shape)
                val borderWidth = if (isSelected) 1.5.dp else 1.dp
                val borderColor = if (isSelected) BkColor.azure else BkColor.line
                cardModifier = cardModifier.border(borderWidth, borderColor, shape)
                // The click is added before the inner 14dp padding, so the whole card surface is
                // tappable. Tapping the card that is already selected still calls onSelect with
                // the same slug.
                cardModifier = cardModifier.clickable(role = Role.Button) {
                    onSelect(port.slug)
                }
                // Exposes the selected state to accessibility services, since the highlight is
                // otherwise only visual.
                cardModifier = cardModifier.semantics { this.selected = isSelected }
                Column(cardModifier.padding(14.dp).testTag("category.port." + port.slug), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        port.short,
                        maxLines = 1,
                        style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    )
                    // A travel time of zero marks the port the user is at.
                    when (val minutes = port.minutes) {
                        0 -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.Navigation,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp).rotate(45f),
                                tint = BkColor.azure
                            )
                            Text(
                                stringResource(R.string.boatsnear_you_are_here),
                                style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            )
                        }
                        // With no travel time, a 1dp spacer takes the place of the status line.
                        // The card keeps its shared height but its lower lines sit higher.
                        null -> {
                            Spacer(Modifier.height(1.dp))
                        }
                        else -> {
                            // Any non-null, non-zero value lands here. For example, 12 is passed
                            // as the format argument of nearby_minutes.
                            Text(
                                strings.get(R.string.nearby_minutes, minutes),
                                style = TextStyle(color = BkColor.muted, fontSize = 15.sp)
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // strings.count chooses between the singular and plural resource based on
                    // port.count.
                    Text(
                        strings.count(port.count, R.string.boatsnear_boats_one, R.string.boatsnear_boats),
                        style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    )
                    // The price line is left out entirely when fromPrice is null. Otherwise the
                    // amount is formatted as euros in the current strings language before it fills
                    // the from-price template.
                    port.fromPrice?.let { fromPrice ->
                        Text(
                            strings.get(R.string.tourgrp_from_price, Money.eur(fromPrice, strings.language)),
                            style = TextStyle(color = BkColor.muted, fontSize = 15.sp)
                        )
                    }
                }
            }
        }
    }
}
