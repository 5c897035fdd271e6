/*
 * The row pieces the tour groups are built from: a group header (glyph, title, count and
 * subtitle), the hairline between rows, one tour offer row, one destination ("meta") row and the
 * collapsible header of a closed group. The rows draw only; taps go out through their callbacks.
 * Prices are worded by TourLogic.priceShown, so a row shows the same price the sort orders by.
 */
package it.selvitro.customer.features.tours

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TourItem
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkPhotoRow
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.rememberStrings

/**
 * A group's heading: the group glyph in a tinted tile, the title with its [count], and the
 * optional [subtitle] under it.
 */
@Composable
internal fun GroupHeader(icon: GroupIcon, title: String, subtitle: String?, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .semantics(mergeDescendants = true) { heading() },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(36.dp).background(BkColor.glow, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon.icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = BkColor.azure)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold),
                )
                Text(
                    text = count.toString(),
                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            subtitle?.let {
                Text(text = it, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
            }
        }
    }
}

/** The hairline between two rows of a rows card. */
@Composable
internal fun RowDivider() {
    BkSeparator()
}

/**
 * One tour offer: photo, title, the duration/meeting line, the price as [TourLogic.priceShown]
 * words it for [fromName], and the tier offers. A tour on request carries a Request pill that
 * calls [onRequest]; any other tour ends in a chevron. A tap elsewhere calls [onClick].
 */
@Composable
internal fun TourItemRow(
    item: TourItem,
    fromName: String?,
    onClick: () -> Unit,
    onRequest: () -> Unit,
) {
    val s = rememberStrings()
    BkPhotoRow(
        imageUrl = item.card.imageUrl,
        title = item.card.title,
        tag = "tour.item.${item.card.slug}",
        onClick = onClick,
        trailing = {
            if (TourLogic.asksQuote(item)) {
                Box(
                    Modifier
                        .defaultMinSize(minHeight = 34.dp)
                        .clip(CircleShape)
                        .background(BkColor.azure, CircleShape)
                        .clickable(role = Role.Button, onClick = onRequest)
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .testTag("tour.request.${item.card.slug}"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = s.get(R.string.quote_request),
                        maxLines = 1,
                        style = TextStyle(color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            } else {
                BkRowChevron()
            }
        },
    ) {
        TourLogic.guidedLine(item, s).takeIf { it.isNotEmpty() }?.let {
            Text(text = it, maxLines = 2, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
        }
        priceLine(TourLogic.priceShown(item, fromName), s)?.let { (text, green) ->
            Text(
                text = text,
                style = TextStyle(
                    color = if (green) BkColor.ok else BkColor.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        TourLogic.tiersLine(item, s)?.let {
            Text(text = it, style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
        }
    }
}

/**
 * The price as the row shows it, paired with whether it is the green (leaves from here,
 * confirmed at once) variant; null for a tour on request or without a price.
 */
private fun priceLine(shown: PriceShown, s: Strings): Pair<String, Boolean>? = when (shown) {
    is PriceShown.Green -> s.get(R.string.tourgrp_from_price, TourLogic.money(shown.amount, s)) to true
    is PriceShown.OtherDeparture -> listOfNotNull(
        s.get(R.string.tourgrp_from_price, TourLogic.money(shown.amount, s)),
        shown.departureName?.let { s.get(R.string.tourmeta_from_place, it) },
    ).joinToString(" · ") to false
    is PriceShown.Fixed -> {
        val money = TourLogic.money(shown.amount, s)
        val unit = s.get(if (shown.perPerson) R.string.tours_offers_per_person else R.string.tours_per_group)
        (if (shown.from) s.get(R.string.tourgrp_from_price, money) else money) + " " + unit to false
    }
    PriceShown.Request, PriceShown.None -> null
}

/**
 * One destination of the driver-included group: its cover, name, the [count] of tours with
 * their hour range, and the from-price. A tap calls [onClick].
 */
@Composable
internal fun MetaRow(view: TourLogic.MetaView, count: Int, onClick: () -> Unit) {
    val s = rememberStrings()
    BkPhotoRow(view.imageUrl, view.meta.name, "tour.meta.${view.meta.key}", onClick) {
        val line = listOfNotNull(
            s.count(count, R.string.tourgrp_tours_count_one, R.string.tourgrp_tours_count),
            TourLogic.durationRange(view.minMinutes, view.maxMinutes),
        ).joinToString(" · ")
        Text(text = line, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
        view.fromPrice?.let {
            Text(
                text = s.get(R.string.tourgrp_from_price, TourLogic.money(it, s)),
                style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}

/**
 * The header of a collapsible group: title, [count] and a chevron that points down while
 * closed and up while [expanded]. A tap calls [onClick].
 */
@Composable
internal fun ClosedRow(
    title: String,
    count: Int,
    expanded: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = BkCustomer.Size.minTouch)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = BkCustomer.Spacing.page)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f, fill = false),
            style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold),
        )
        Text(
            text = count.toString(),
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkColor.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
        Icon(
            Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(22.dp).rotate(if (expanded) 180f else 0f),
            tint = BkColor.muted,
        )
    }
}
