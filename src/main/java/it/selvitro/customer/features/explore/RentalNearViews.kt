/*
 * Composables for the rentals-near screen: a card showing where rentals are searched, a smaller
 * invite to choose a place, a scrolling row of filter chips, and lazy-list sections that lay out
 * product cards two per row. None of them hold filter or place state; each reports taps through
 * its callback, so the caller owns the selected filter and place. RentalChips and rentalSections
 * both rely on RentalNearList: the chips to resolve the effective filter and the next filter, and
 * the sections to supply pre-built Section values plus the per-card minute and ferry labels.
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
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.RentalsNearPayload
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkFilterChip

/**
 * Shows either the place being searched or, when placeName is null, a prompt to pick one. The
 * whole row is one button that calls onChange. lastSearched only matters when a place is present,
 * where it switches the small label above the name.
 */
@Composable
fun RentalWhereCard(
    placeName: String?,
    onChange: () -> Unit,
    modifier: Modifier = Modifier,
    lastSearched: Boolean = false,
) {
    // One shape instance serves both background and border, so the fill and the outline stay on
    // the same rounded edge.
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // Modifier order matters here: the first padding sits outside the background, keeping the card
    // inset from the page edge. The later padding sits inside the border, so it spaces the content
    // within the card, and the 64dp minimum height counts the border area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .clickable(role = Role.Button, onClick = onChange)
            .defaultMinSize(minHeight = 64.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("rentals.where"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("📍", style = TextStyle(fontSize = 20.sp))
        // Weight 1f gives the text column all leftover width, which keeps the action label pinned
        // to the end even with a long place name.
        Column(Modifier.weight(1f)) {
            if (placeName != null) {
                Text(
                    stringResource(
                        if (lastSearched) {
                            // With lastSearched true the label reads as a previous search rather
                            // than the current location; the place name below is the same either
                            // way.
                            R.string.rentalnear_last_searched
                        } else {
                            R.string.rentalnear_you_are_in
                        },
                    ),
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
                // A long name wraps to at most two lines, so the card grows to that height at
                // most.
                Text(
                    placeName,
                    maxLines = 2,
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            } else {
                Text(
                    stringResource(R.string.nearby_where_title),
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
        // Follows the same null test as the column, so the action reads "change" exactly when a
        // place name is shown and "choose" otherwise.
        Text(
            stringResource(if (placeName != null) R.string.nearby_change else R.string.nearby_choose),
            style = TextStyle(
                color = BkColor.azure2,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/** Tappable invite to choose where to look for rentals. */
@Composable
fun RentalChooseInvite(
    onChoose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The page padding comes before clickable, so the tap target excludes the page margin. The
    // 44dp minimum keeps a usable touch height even though the text is small.
    Row(
        modifier = modifier
            .padding(horizontal = BkCustomer.Spacing.page)
            .clickable(role = Role.Button, onClick = onChoose)
            .defaultMinSize(minHeight = 44.dp)
            .testTag("rentals.choose"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("📍", style = TextStyle(fontSize = 15.sp))
        Text(
            stringResource(R.string.rentalnear_choose_where),
            style = TextStyle(
                color = BkColor.azure2,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * Near appears only when hasNear is true, and tapping it always sends Near as is. Place and price
 * chips instead send RentalNearList.toggle of the effective filter and the tapped chip, so their
 * result depends on the current selection.
 */
@Composable
fun RentalChips(
    payload: RentalsNearPayload,
    hasNear: Boolean,
    filter: RentalFilter,
    onSelect: (RentalFilter) -> Unit,
) {
    // Chips are highlighted and toggled against the effective filter, not the raw one.
    val effective = RentalNearList.effective(filter, payload)
    // The padding comes after horizontalScroll, so it belongs to the scrolled content: the first
    // and last chips start inset but can scroll to the screen edge.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = BkCustomer.Spacing.page),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasNear) {
            BkFilterChip(
                label = stringResource(R.string.nearby_near_you),
                selected = effective == RentalFilter.Near,
                onClick = { onSelect(RentalFilter.Near) },
                modifier = Modifier.testTag("rentals.chip.near"),
            )
        }
        // One chip per place, in payload order, labelled with the short name; the slug identifies
        // the filter value and the test tag.
        for (place in payload.places) {
            // A fresh Place value is built per chip and matched against the effective filter with
            // ==, both for highlighting and as the toggle argument.
            val chip = RentalFilter.Place(place.slug)
            BkFilterChip(
                label = place.short,
                selected = effective == chip,
                onClick = { onSelect(RentalNearList.toggle(effective, chip)) },
                modifier = Modifier.testTag("rentals.chip.${place.slug}"),
            )
        }
        BkFilterChip(
            label = stringResource(R.string.rentalnear_price),
            selected = effective == RentalFilter.Price,
            onClick = { onSelect(RentalNearList.toggle(effective, RentalFilter.Price)) },
            leadingIcon = Icons.Outlined.Sell,
            modifier = Modifier.testTag("rentals.chip.price"),
        )
    }
}

/** Section heading with an optional note at the end. */
@Composable
private fun RentalSectionTitle(title: String, note: String?, modifier: Modifier = Modifier) {
    // mergeDescendants with heading() makes the title and note one accessibility heading node
    // instead of two separate texts.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .semantics(mergeDescendants = true) { heading() },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The title (20sp) and note (14sp) both align by baseline so their text sits on one line
        // despite the size difference; Top alignment applies only to children without a baseline
        // modifier.
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .alignByBaseline(),
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        if (note != null) {
            Text(
                note,
                modifier = Modifier.alignByBaseline(),
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.End,
                ),
            )
        }
    }
}

/**
 * Emits, for each section in order, an optional title item followed by rows of two cards. The
 * sections arrive already filtered and grouped; hasNear is only forwarded to the label helpers.
 */
fun LazyListScope.rentalSections(
    sections: List<RentalNearList.Section>,
    hasNear: Boolean,
    onOpen: (ProductCard) -> Unit,
) {
    for (section in sections) {
        // Builds the section's key part from the lowercased kind, adding the place name for PLACE
        // sections. For example, HERE gives "here", PLACE with name "Lake" gives "place.Lake", and
        // PLACE with a null name gives "place.".
        val key = "${section.kind.name.lowercase()}${if (section.kind == RentalNearList.Kind.PLACE) ".${section.placeName.orEmpty()}" else ""}"
        // ALL sections get no title item, only their card rows.
        if (section.kind != RentalNearList.Kind.ALL) {
            item(key = "rentals.title.$key") {
                // HERE and PLACE share the "in place" wording with the section's place name;
                // NEARBY has its own title; every other kind gets the far title.
                val title = when (section.kind) {
                    RentalNearList.Kind.HERE, RentalNearList.Kind.PLACE -> stringResource(
                        R.string.rentalnear_in_place,
                        section.placeName.orEmpty(),
                    )
                    RentalNearList.Kind.NEARBY -> stringResource(R.string.rentalnear_nearby)
                    else -> stringResource(R.string.rentalnear_far)
                }
                // Only HERE and NEARBY carry a note beside the title; all other kinds get null, so
                // no note text is drawn.
                val note = when (section.kind) {
                    RentalNearList.Kind.HERE -> stringResource(R.string.rentalnear_here_note)
                    RentalNearList.Kind.NEARBY -> stringResource(R.string.rentalnear_nearby_note)
                    else -> null
                }
                RentalSectionTitle(title, note, Modifier.testTag("rentals.section.$key"))
            }
        }
        // Pairs the items for a two-column grid; for example, five items give rows of sizes 2, 2
        // and 1.
        val rows = section.items.chunked(2)
        // Lazy list keys must be unique across the whole list. The section key prefix keeps the
        // same card distinct when it appears in more than one section. Within a section, the first
        // card's kind wire value and id tell the rows apart.
        items(
            rows.size,
            key = { i ->
                // Two cards per row, so the row is keyed by the pair's first card.
                val first = rows[i].first().card
                "rentals.$key.${first.kind.wire}|${first.id}"
            },
            contentType = { _ -> null },
        ) { i ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = BkCustomer.Spacing.page)
                    // Cards in a row stretch to the height of the tallest one.
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
                verticalAlignment = Alignment.Top,
            ) {
                // Each card takes an equal half of the row and fills the row's intrinsic height.
                // Its minute and ferry labels come from RentalNearList, which receives hasNear as
                // well. A tap opens the card through onOpen.
                for (item in rows[i]) {
                    RentalNearCardView(
                        item.card,
                        item.place?.short,
                        RentalNearList.minutesLabel(item, hasNear),
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("rentals.card.${item.card.slug}")
                            .clickable(role = Role.Button) { onOpen(item.card) },
                        RentalNearList.ferryLabel(item, hasNear),
                    )
                }
                // An odd one out keeps the pair's width instead of stretching.
                if (rows[i].size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
