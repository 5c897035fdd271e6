/*
 * Renders the tour offers section, where a customer first picks a departure and then a driver
 * operator for that departure. TourNccSection works out the active departure, then draws a
 * scrollable rail of DepartureChip items and a column of NccOperatorCard items for that departure
 * only. No selection state is held here: chips and cards only report a slug or provider id through
 * the callbacks, and highlighting follows only from the choice passed in. Subtitle, facts and
 * vehicle wording come from TourNccPresentation, and prices from Money.eur in the language of the
 * shared Strings.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.api.TourNccChoice
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkRatingLabel
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money

@Composable
fun TourNccSection(
    ncc: TourNcc,
    choice: TourNccChoice?,
    onDeparture: (String) -> Unit,
    onProvider: (String) -> Unit,
) {
    // One Strings instance is read here and passed to every chip and card, so all formatted prices
    // and labels use the same language.
    val strings = rememberStrings()
    // The choice's departure wins; if the choice or its departure is null, the tour's first
    // departure is used. If both are null, the subtitle and operator cards are skipped, but the
    // chips still render with none highlighted.
    val activeDeparture: TourNcc.Departure? = choice?.departure ?: ncc.firstDeparture

    Column(Modifier.testTag("tourNcc.section")) {
        ProductSection(title = stringResource(R.string.tours_offers_heading)) {
            Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.M)) {
                // Subtitle with the number of operators for the active departure.
                if (activeDeparture != null) {
                    // The count comes from the active departure's operator list. For example, a
                    // departure with three operators passes 3 to TourNccPresentation.subtitle.
                    Text(
                        text = TourNccPresentation.subtitle(activeDeparture.operators.size, strings),
                        modifier = Modifier.padding(horizontal = BkCustomer.Spacing.Page),
                        style = TextStyle(color = BkColor.Muted, fontSize = 14.sp),
                    )
                }
                // Departure picker: a horizontally scrollable rail of chips.
                Text(
                    text = stringResource(R.string.tours_ncc_departure_label).uppercase(),
                    modifier = Modifier.padding(horizontal = BkCustomer.Spacing.Page),
                    style = TextStyle(
                        color = BkColor.Muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp,
                    ),
                )
                // The padding is applied after horizontalScroll, so it sits inside the scrolled
                // content. The first and last chips keep the page inset at rest but scroll along
                // with the content.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = BkCustomer.Spacing.Page),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every departure of the tour is drawn, not only those with operators. Tapping
                    // a chip reports just its slug upward.
                    ncc.departures.forEach { dep ->
                        val selected = dep.slug == activeDeparture?.slug
                        DepartureChip(
                            departure = dep,
                            selected = selected,
                            strings = strings,
                            onClick = { onDeparture(dep.slug) },
                        )
                    }
                }
                // Operator cards for the active departure.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = BkCustomer.Spacing.Page),
                    verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.S),
                ) {
                    // Only the active departure's operators are listed. A card is highlighted when
                    // its providerId equals the chosen operator's providerId. With no choice, for
                    // example on the first-departure fallback, no card is selected.
                    activeDeparture?.operators?.forEach { operator ->
                        val selected = operator.providerId == choice?.op?.providerId
                        // Tapping a card reports only the operator's providerId; pairing it with
                        // the departure is left to the caller.
                        NccOperatorCard(
                            operator = operator,
                            selected = selected,
                            strings = strings,
                            onClick = { onProvider(operator.providerId) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DepartureChip(
    departure: TourNcc.Departure,
    selected: Boolean,
    strings: Strings,
    onClick: () -> Unit,
) {
    // The same shape drives clip, background and border, so the tap ripple from clickable, which
    // follows the clip, stays inside the rounded corners.
    val shape = RoundedCornerShape(12.dp)
    // The width is capped at 260dp, and the label below is held to one ellipsized line, so one
    // long departure name cannot stretch a chip across the rail.
    Column(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .clip(shape)
            .background(if (selected) BkColor.Ink else BkColor.Card, shape)
            .border(1.dp, if (selected) BkColor.Ink else BkColor.Line2, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Inside the semantics block, "this.selected" names the accessibility property and
                // the right side is the function parameter. Merging descendants makes the icon,
                // label and price announce as a single selectable button.
                this.selected = selected
                role = Role.Button
            }
            .testTag("tourNcc.departure.${departure.slug}")
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pin icon is decorative, so its content description is null; the label text
            // carries the meaning.
            Icon(
                imageVector = Icons.Outlined.Place,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = if (selected) Color.White else BkColor.Ink,
            )
            // In the selected state the chip background becomes Ink, so text and icon switch to
            // white to stay readable.
            Text(
                text = departure.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = if (selected) Color.White else BkColor.Ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // The departure's fromPrice is formatted as euros in the Strings language, then inserted
        // into the "from price" resource template.
        Text(
            text = strings.get(
                R.string.tours_ncc_departure_from_price,
                Money.eur(departure.fromPrice, strings.language),
            ),
            style = TextStyle(
                color = if (selected) Color.White.copy(alpha = 0.8f) else BkColor.Muted,
                fontSize = 12.sp,
            ),
        )
    }
}

@Composable
private fun NccOperatorCard(
    operator: TourNcc.Operator,
    selected: Boolean,
    strings: Strings,
    onClick: () -> Unit,
) {
    // The card background stays Card in both states. Only the border (2dp Azure versus 1dp Line)
    // and the "selected" badge tell the states apart.
    val shape = RoundedCornerShape(BkCustomer.Radius.Card)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.Card, shape)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) BkColor.Azure else BkColor.Line,
                shape,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // As in DepartureChip, "this.selected" sets the semantics property from the
                // parameter so screen readers report the card's state.
                this.selected = selected
                role = Role.Button
            }
            .testTag("tourNcc.card.${operator.providerId}")
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Avatar placeholder: soft grey square with a car icon.
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(BkColor.Card2, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar is a fixed 52dp box with a decorative car icon, so every card keeps the
            // same left column width.
            Icon(
                imageVector = Icons.Outlined.DirectionsCar,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = BkColor.Muted,
            )
        }
        // The weight gives the text column whatever width is left after the 52dp avatar and the
        // 12dp gap, so long content wraps instead of pushing the card wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name takes the row's spare width, which pushes the badge to the far end.
                // With no maxLines set, long names wrap.
                Text(
                    text = operator.providerName,
                    modifier = Modifier.weight(1f),
                    style = TextStyle(
                        color = BkColor.Ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // The badge appears only on the selected card, so at most one card carries it when
                // provider ids are unique.
                if (selected) {
                    Box(
                        modifier = Modifier
                            .background(BkColor.Azure.copy(alpha = 0.1f), RoundedCornerShape(50))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.tours_offers_selected),
                            style = TextStyle(
                                color = BkColor.Azure2,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                }
            }
            // When shownRating is null, the "new" label is shown instead of stars. The two cases
            // use separate test tags, so tests can tell them apart.
            val rating = operator.shownRating
            if (rating != null) {
                // The rating count is passed through as is, and the label handles how it is shown.
                BkRatingLabel(
                    rating = rating,
                    ratingCount = operator.ratingCount,
                    modifier = Modifier.testTag("tourNcc.rating.${operator.providerId}"),
                    fontSize = 13.sp,
                )
            } else {
                // No rating shown yet: label the operator as new.
                Text(
                    text = strings.get(R.string.tours_ncc_rating_new),
                    modifier = Modifier.testTag("tourNcc.ratingNew.${operator.providerId}"),
                    style = TextStyle(color = BkColor.Muted, fontSize = 13.sp),
                )
            }
            // TourNccPresentation builds one summary line for the operator. When that line is an
            // empty string, the row is left out, so no blank gap is drawn.
            val facts = TourNccPresentation.factsLine(operator, strings)
            if (facts.isNotEmpty()) {
                Text(
                    text = facts,
                    style = TextStyle(color = BkColor.Muted, fontSize = 13.sp),
                )
            }
            // One line per vehicle category with its price.
            Column(
                modifier = Modifier.padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Vehicles appear in the order given by sortedVehicles, one row each. The weighted
                // Spacer fills the width between the category text and the bold price, so prices
                // line up at the right edge.
                operator.sortedVehicles.forEach { vehicle ->
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = TourNccPresentation.vehicle(vehicle, strings),
                            style = TextStyle(color = BkColor.Muted, fontSize = 13.sp),
                        )
                        Spacer(Modifier.weight(1f))
                        // Each price uses the same euro formatting and language as the chip's
                        // from-price, so the two figures read alike.
                        Text(
                            text = Money.eur(vehicle.price, strings.language),
                            style = TextStyle(
                                color = BkColor.Ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    }
                }
            }
        }
    }
}
