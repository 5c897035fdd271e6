/*
 * Renders search results as titled sections holding cards of tappable rows, with one row kind for
 * destinations and one for transfer locations. SearchSection puts a title above any content, and
 * SearchRowsCard lays out a list inside a padded card, calling the supplied row lambda for each
 * item. DestinationRow and LocationRow share rowPadding and titleLines, so the row style and the
 * font scale decide the insets, the minimum height and how titles wrap. LocationRow shows a
 * from-price only in CARD style. It places that price inside the text column at font scale 1.3 or
 * above, and in the trailing slot otherwise.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.DestinationCard
import it.selvitro.customer.api.TransferLocationRef
import it.selvitro.customer.api.TransferRouteCard
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.BkSectionTitle
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.MapPinGlyph
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money

/**
 * Section header, card shell and result rows of the search results.
 */

/** Titled section: header, a small gap, then [content]. */
@Composable
fun SearchSection(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        BkSectionTitle(title)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/** Card holding [items], one [row] each, separated by dividers. */
@Composable
fun <T> SearchRowsCard(
    items: List<T>,
    row: @Composable (T) -> Unit,
) {
    // The page horizontal inset is applied through the card's modifier, so rows inside it are laid
    // out within that inset.
    BkCustomerCard(Modifier.padding(horizontal = BkCustomer.Spacing.page), 0.dp) {
        // A divider is drawn only before items after the first, so n items give n-1 dividers. An
        // empty list renders an empty card.
        items.forEachIndexed { index, item ->
            if (index > 0) BkSeparator()
            row(item)
        }
    }
}

/** Title line limit: unlimited at large font scale, two lines otherwise. */
@Composable
private fun titleLines(): Int = if (LocalDensity.current.fontScale >= 1.3f) Int.MAX_VALUE else 2

/** Inset of content inside one tappable row for the given [style]. */
private fun rowPadding(style: SearchRowStyle): PaddingValues =
    if (style == SearchRowStyle.COMPACT) {
        // Compact rows get a deeper start inset and 6dp vertical padding. Other styles use start
        // 8dp and 8dp top and bottom.
        PaddingValues(start = 16.dp, top = 6.dp, end = 14.dp, bottom = 6.dp)
    } else {
        PaddingValues(start = 8.dp, top = 8.dp, end = 14.dp, bottom = 8.dp)
    }

/** One tappable destination result. */
@Composable
fun DestinationRow(
    destination: DestinationCard,
    style: SearchRowStyle,
    onClick: () -> Unit,
) {
    // Merging descendant semantics makes the row read as a single element. Because clickable comes
    // before padding, the inset area is tappable too. The test tag is built from the slug, so slug
    // "rome" gives "search.destination.rome". Only COMPACT rows get the 56dp minimum height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = if (style == SearchRowStyle.COMPACT) 56.dp else 0.dp)
            .testTag("search.destination.${destination.slug}")
            .semantics(mergeDescendants = true) {}
            .clickable(role = Role.Button, onClick = onClick)
            .padding(rowPadding(style)),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // COMPACT shows a pin in a fixed 26dp slot, and every other style shows an 80x62 rounded
        // image.
        if (style == SearchRowStyle.COMPACT) {
            Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) { MapPinGlyph(width = 18.dp) }
        } else {
            RemoteImage(
                url = destination.imageUrl,
                modifier = Modifier
                    .size(width = 80.dp, height = 62.dp)
                    .clip(RoundedCornerShape(BkCustomer.Radius.tile)),
            )
        }
        // The weight makes the title take the width left after the leading slot and the chevron.
        // Name and country share one Text, so they wrap together. Example: at font scale 1.2
        // titleLines gives 2 lines, and at 1.3 it gives no limit.
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.Bold)) { append(destination.name) }
                withStyle(SpanStyle(color = BkColor.muted)) { append(" \u00B7 ${destination.country}") }
            },
            modifier = Modifier.weight(1f),
            style = TextStyle(fontSize = 17.sp),
            maxLines = titleLines(),
        )
        BkRowChevron()
    }
}

/** One tappable location (transfer) result. */
@Composable
fun LocationRow(
    location: TransferLocationRef,
    route: TransferRouteCard?,
    style: SearchRowStyle,
    onClick: () -> Unit,
) {
    // The strings object serves both resource lookups and the language used later for price
    // formatting.
    val s = rememberStrings()
    // Unlike DestinationRow, which tests for COMPACT, this row tests for CARD, so any non-CARD
    // style gets the compact treatment, including the 56dp minimum height.
    val rich = style == SearchRowStyle.CARD
    val priceFrom = route?.priceFrom
    // This uses the same 1.3 threshold as titleLines, so the price moves into the column at the
    // same scale where titles stop being truncated.
    val isAtLeast13 = LocalDensity.current.fontScale >= 1.3f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = if (rich) 0.dp else 56.dp)
            .testTag("search.location.${location.slug}")
            .semantics(mergeDescendants = true) {}
            .clickable(role = Role.Button, onClick = onClick)
            .padding(rowPadding(style)),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A rich row shows a 52dp tinted tile with a 26dp ink icon. Otherwise it shows a 26dp slot
        // with a 22dp azure icon, the same slot width as the pin in DestinationRow.
        if (rich) {
            Box(
                Modifier.size(52.dp).background(BkColor.card2, RoundedCornerShape(BkCustomer.Radius.tile)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.DirectionsCar, contentDescription = null, modifier = Modifier.size(26.dp), tint = BkColor.ink)
            }
        } else {
            Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.DirectionsCar, contentDescription = null, modifier = Modifier.size(22.dp), tint = BkColor.azure)
            }
        }
        // Title, origin line and column price are stacked with 3dp between them.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.Bold)) { append(location.name) }
                    withStyle(SpanStyle(color = BkColor.muted)) {
                        append(" \u00B7 ${s[R.string.explore_private_transfer]}")
                    }
                },
                style = TextStyle(fontSize = if (rich) 16.sp else 17.sp),
                maxLines = titleLines(),
            )
            // The origin line needs both CARD style and a route. A null route also removes the
            // price, since priceFrom comes from the route.
            if (rich && route != null) {
                Text(
                    s[R.string.search_transfer_from, route.fromName],
                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                    maxLines = titleLines(),
                )
            }
            // At large font scale the from-price sits in the column; otherwise in the trailing slot.
            if (rich && priceFrom != null && isAtLeast13) PriceText(priceFrom, s.language)
        }
        // The isAtLeast13 tests here and in the column are complementary, so at most one price is
        // drawn. Example: at font scale 1.0 the price sits just before the chevron.
        if (rich && priceFrom != null && !isAtLeast13) PriceText(priceFrom, s.language)
        BkRowChevron()
    }
}

/**
 * Draws a single semibold amount, formatted by Money.eur for the given language.
 */
@Composable
private fun PriceText(price: Double, language: String) {
    Text(
        Money.eur(price, language),
        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = BkColor.ink),
    )
}
