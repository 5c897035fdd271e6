/*
 * Shows one selectable card per vehicle class for a transfer, with an icon, the name and passenger
 * range, the capacity, an optional recommended pill and the quoted price. VehicleClassCard chooses
 * one of two row layouts from the font scale. It passes the same inputs to the private
 * VehicleIcon, Details and Price helpers, which read strings and language from composition locals.
 * The selected flag drives three linked offsets: the check badge over the top-end corner, the end
 * padding on the name line and, in the regular layout, the top padding on the price. The caller
 * owns the selection state, and the card only reports taps through onSelect.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AirportShuttle
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TransferQuote
import it.selvitro.customer.api.Vehicle
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkStatusPill
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.design.PillTone
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money

/** The recommended pill is decorative — smaller than the body text. */
val RecommendedPillSize = 11.sp

/**
 * Vehicle-class selection card: icon, name + pax range, the capacity line,
 * an optional "Recommended" pill, and the price. Selection is a check badge
 * top-end; when selected, the price in the regular layout drops so it sits
 * under that badge.
 *
 * At 1.3× the system font scale or above, the price stacks below the
 * details instead, keeping both legible.
 */
@Composable
internal fun VehicleClassCard(
    vehicle: Vehicle,
    quote: TransferQuote?,
    isSelected: Boolean,
    isSelectable: Boolean,
    isRecommended: Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
) {
    // One shape value feeds clip, background and border, so the fill and the outline follow the
    // same rounded corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // The check is inclusive. A system scale of 1.3 gives the stacked layout, and 1.29 keeps the
    // side-by-side row.
    val largeText = LocalDensity.current.fontScale >= 1.3f

    // A Box lets the selection badge overlay the row at the top end without taking any layout
    // space from it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            // Unselectable classes are dimmed rather than removed, which
            // keeps one card per class in place.
            .alpha(if (isSelectable) 1f else 0.5f)
            .clip(shape)
            .background(BkColor.card, shape)
            .border(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = if (isSelected) BkColor.azure else BkColor.line2,
                shape = shape,
            )
            .selectable(
                selected = isSelected,
                enabled = isSelectable,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .testTag("vehicle.${vehicle.name.lowercase()}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Putting the price inside the details column means it gets the full text width instead of
        // competing with the details for row width.
        if (largeText) {
            // Details over price, both start-aligned so the price shares the
            // details' left edge.
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // In this layout the icon follows the row's Top alignment, so it lines up with the
                // name rather than being centred.
                VehicleIcon(vehicle)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Details(vehicle, isRecommended, trailingRoom = isSelected)
                    // This padding adds to the column's 4dp spacing, which gives an 8dp gap
                    // between the last detail line and the price.
                    Price(quote, modifier = Modifier.padding(top = 4.dp))
                }
            }
        } else {
            // Bottom alignment lines the price up with the bottom of the details column instead of
            // its first line.
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The wrapping Box lets this single child override the row's Bottom alignment and
                // stay vertically centred.
                Box(modifier = Modifier.align(Alignment.CenterVertically)) { VehicleIcon(vehicle) }
                // Because the column is weighted, the row measures the icon and price first, and
                // the details get whatever width remains.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Details(vehicle, isRecommended, trailingRoom = isSelected)
                }
                // When selected, the price moves down to clear the check badge.
                Price(quote, modifier = Modifier.padding(top = if (isSelected) 28.dp else 0.dp))
            }
        }

        // The badge is drawn after the content, so it paints on top of it. Its 10dp padding plus
        // 24dp size reach 34dp in from the top and end edges. The 14dp row padding plus the 22dp
        // name padding clear that width. The 16dp row padding plus the 28dp price offset clear
        // that height.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(24.dp)
                    .background(BkColor.azure, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the selectable modifier already exposes the
                // selected state with the radio-button role.
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/** Vehicle glyph in a fixed 46dp column. */
@Composable
private fun VehicleIcon(vehicle: Vehicle) {
    // A fixed width keeps the details column starting at the same x on every card, whichever glyph
    // is shown.
    Box(
        modifier = Modifier.width(46.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only SEDAN gets the car glyph, and every other Vehicle value falls through to the
        // shuttle.
        Icon(
            imageVector = if (vehicle == Vehicle.SEDAN) {
                Icons.Outlined.DirectionsCar
            } else {
                Icons.Outlined.AirportShuttle
            },
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = BkColor.ink,
        )
    }
}

/**
 * Details emits its texts as bare siblings, so the caller's Column stacks them with its 4dp
 * spacing.
 */
@Composable
private fun Details(vehicle: Vehicle, isRecommended: Boolean, trailingRoom: Boolean) {
    val strings = rememberStrings()
    Text(
        buildAnnotatedString {
            // The name and the passenger range share one Text, so the range wraps along with the
            // name within the two-line limit.
            withStyle(SpanStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)) {
                append(TransferCopy.vehicleName(vehicle, strings))
            }
            withStyle(SpanStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) {
                // The leading space keeps the range apart from the name, because both are in the
                // same string.
                append(" ${TransferCopy.paxRange(vehicle, strings)}")
            }
        },
        color = BkColor.ink,
        // Keeps the name clear of the selection badge when the card is selected.
        modifier = Modifier.padding(end = if (trailingRoom) 22.dp else 0.dp),
        maxLines = 2,
    )
    Text(
        TransferCopy.capacity(vehicle, strings),
        color = BkColor.muted,
        fontSize = 13.sp,
        maxLines = 2,
    )
    // When the class isn't recommended, nothing is emitted in the pill's place, so card heights
    // can differ between classes.
    if (isRecommended) {
        BkStatusPill(
            text = strings.get(R.string.transfer_recommended),
            tone = PillTone.Ok,
            icon = Icons.Outlined.Check,
            // The border is the ok colour at 30%.
            modifier = Modifier
                .padding(top = 2.dp)
                .border(1.dp, BkColor.ok.copy(alpha = 0.3f), RoundedCornerShape(7.dp)),
            radius = 7.dp,
            fontSize = RecommendedPillSize,
        )
    }
}

@Composable
private fun Price(quote: TransferQuote?, modifier: Modifier = Modifier) {
    // A missing quote and a quote without a total both fall to the dash branch.
    val total = quote?.total
    if (total == null) {
        Text(
            text = "—",
            color = BkColor.faint,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            modifier = modifier,
        )
    } else {
        // The total is split into whole and cents pieces using the current app language.
        val parts = Money.eurExactParts(total, LocalAppLanguage.current)
        // The figure shrinks to fit instead of pushing past the row.
        FitText(
            text = buildAnnotatedString {
                append(parts.whole)
                // The cents are drawn at 14sp against the 21sp whole part, so the main figure
                // dominates.
                withStyle(SpanStyle(fontSize = 14.sp)) { append(parts.cents) }
            },
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            ),
            modifier = modifier,
            minScale = 0.7f,
        )
    }
}
