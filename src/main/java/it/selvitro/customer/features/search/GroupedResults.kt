/*
 * The grouped live results, shared by search and the destination page: a chip row of the
 * populated groups (SearchGroupLogic.chips) over the groups themselves, in a fixed order —
 * destinations, guided tours, tours with a driver, experiences, boats, transfers and stopovers,
 * stays, rentals, services, the legacy "others" grid and the collapsed "elsewhere" group. Each
 * group renders only when the selected chip shows it and it has rows; long groups show a preview
 * until expanded. Product rows open the product, transfer rows the quote form, tour rows their
 * tour page, and a tour's Request goes out through onTourItem.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.SearchGrouped
import it.selvitro.customer.api.SearchPayload
import it.selvitro.customer.api.SearchPlaced
import it.selvitro.customer.api.SearchTransfer
import it.selvitro.customer.api.TourItem
import it.selvitro.customer.app.DestinationRoute
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.TransferQuoteRoute
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkFilterChip
import it.selvitro.customer.design.BkPriceLine
import it.selvitro.customer.design.BkPhotoRow
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.boatroute.LinkRow
import it.selvitro.customer.features.explore.BrowseFooter
import it.selvitro.customer.features.explore.ProductGrid
import it.selvitro.customer.features.explore.RowsCard
import it.selvitro.customer.features.tours.ClosedRow
import it.selvitro.customer.features.tours.GroupHeader
import it.selvitro.customer.features.tours.GroupIcon
import it.selvitro.customer.features.tours.RowDivider
import it.selvitro.customer.features.tours.SearchGroupFilter
import it.selvitro.customer.features.tours.SearchGroupLogic
import it.selvitro.customer.features.tours.TourItemRow
import it.selvitro.customer.format.Money

/**
 * The grouped results of [grouped] (with [payload] for its destinations and boats).
 *
 * [fromDestination] places the groups inside the destination page's own scrolling column, with
 * no destination rows and no footer; otherwise the results scroll on their own. [fromLabel]
 * names the place the driver tours start from, when the caller knows it better than the
 * response.
 */
@Composable
internal fun GroupedResults(
    payload: SearchPayload,
    grouped: SearchGrouped,
    onRoute: (Any) -> Unit,
    onTourItem: (TourItem) -> Unit,
    fromDestination: Boolean = false,
    fromLabel: String? = null,
) {
    // Saveable per query, so a new search starts on All again.
    var filter by rememberSaveable(payload.query) { mutableStateOf(SearchGroupFilter.ALL) }
    // Each group below asks this whether the selected chip includes it. It reads filter when
    // called, so a chip tap changes which groups pass on the next recomposition.
    val shows = { group: SearchGroupFilter -> SearchGroupLogic.shows(filter, group) }
    // A caller-given label wins over the name derived from the response. When both are null, the
    // driver group switches to its plain title and search subtitle.
    val fromName = fromLabel ?: SearchGroupLogic.nearName(grouped)
    // Tour rows always route with the literal "tour". ProductScreen resolves the kind with first {
    // it.wire == route.kind }, so this literal must equal the tour kind's wire value, or that
    // lookup throws.
    val openTour = { item: TourItem -> onRoute(ProductRoute("tour", item.card.slug)) }
    // Placed rows route with the card's own kind wire value, so a boat, stay, rental or service
    // opens the matching product body.
    val openPlaced = { placed: SearchPlaced -> onRoute(ProductRoute(placed.card.kind.wire, placed.card.slug)) }

    // Inside the destination page, the column only fills the width. A second vertical scroll
    // nested in that page's scrolling column would be measured with unbounded height.
    Column(
        modifier = (if (fromDestination) Modifier.fillMaxWidth() else Modifier.fillMaxSize().verticalScroll(rememberScrollState()))
            .testTag("search.grouped"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The chips always come first. Picking one replaces filter, which is saved under the
        // current query.
        GroupChips(grouped, payload, filter) { filter = it }

        // SearchGroupFilter has no destinations value, so destination rows show only under All,
        // and never on the destination page itself.
        if (!fromDestination && filter == SearchGroupFilter.ALL && payload.destinations.isNotEmpty()) {
            SearchSection(stringResource(R.string.search_destinations)) {
                // Each destination row opens its destination page by slug through the same onRoute
                // as the product rows.
                SearchRowsCard(payload.destinations) { destination ->
                    DestinationRow(destination, SearchRowStyle.CARD) { onRoute(DestinationRoute(destination.slug)) }
                }
            }
        }
        // TourGroup returns early on an empty list, so a chip that includes guided tours still
        // draws nothing when there are none.
        if (shows(SearchGroupFilter.GUIDED)) {
            TourGroup(
                icon = GroupIcon.GUIDED,
                title = stringResource(R.string.tourgrp_guided_title),
                subtitle = stringResource(R.string.tourgrp_guided_sub),
                items = grouped.guided,
                tag = "search.guided",
                fromName = fromName,
                onOpen = openTour,
                onRequest = onTourItem,
            )
        }
        // The title embeds the start place when one is known, and the subtitle switches with it.
        // This group also swaps in driverPreview for the default preview rule.
        if (shows(SearchGroupFilter.DRIVER)) {
            TourGroup(
                icon = GroupIcon.DRIVER,
                title = fromName?.let { stringResource(R.string.tourgrp_driver_title, it) }
                    ?: stringResource(R.string.tourgrp_driver_title_plain),
                subtitle = stringResource(if (fromName != null) R.string.tourgrp_driver_sub else R.string.tourgrp_driver_sub_search),
                items = grouped.driver,
                tag = "search.driver",
                fromName = fromName,
                onOpen = openTour,
                onRequest = onTourItem,
                preview = { items, expanded -> SearchGroupLogic.driverPreview(items, expanded) },
            )
        }
        // Experiences get no subtitle, so GroupHeader receives null here.
        if (shows(SearchGroupFilter.EXPERIENCES)) {
            TourGroup(
                icon = GroupIcon.EXPERIENCE,
                title = stringResource(R.string.explore_row_experiences),
                subtitle = null,
                items = grouped.experiences,
                tag = "search.experiences",
                fromName = fromName,
                onOpen = openTour,
                onRequest = onTourItem,
            )
        }
        if (shows(SearchGroupFilter.BOATS)) {
            // The grouped boats carry their port; without them the plain boat list stands in.
            if (grouped.boats.isNotEmpty()) {
                // boat = true makes the place line use its boat form for these rows.
                PlacedGroup(GroupIcon.BOAT, stringResource(R.string.boats_home_title), grouped.boats, boat = true, tag = "search.boats", onOpen = openPlaced)
            } else if (payload.boats.isNotEmpty()) {
                // Each plain boat is wrapped with SearchPlaced's one-argument constructor, so it
                // shares PlacedGroup's rows, preview and routing.
                PlacedGroup(
                    GroupIcon.BOAT,
                    stringResource(R.string.boats_home_title),
                    payload.boats.map { SearchPlaced(it) },
                    boat = true,
                    tag = "search.boats",
                    onOpen = openPlaced,
                )
            }
        }
        // Unlike TourGroup and PlacedGroup, this inline block has no empty check of its own, so it
        // tests both lists here. The group shows if either list has rows.
        if (shows(SearchGroupFilter.TRANSFER) && (grouped.transfers.isNotEmpty() || grouped.stopovers.isNotEmpty())) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The header counts both lists together: two transfers and three stopovers give a
                // count of 5.
                GroupHeader(
                    GroupIcon.TRANSFER,
                    stringResource(R.string.explore_cat_transfers),
                    null,
                    grouped.transfers.size + grouped.stopovers.size,
                )
                // Each card is drawn only when its list has rows, so a group with stopovers alone
                // shows no empty transfer card.
                if (grouped.transfers.isNotEmpty()) {
                    RowsCard(Modifier.testTag("search.transfers")) {
                        // A divider goes before every row but the first, so dividers sit only
                        // between rows.
                        grouped.transfers.forEachIndexed { i, transfer ->
                            if (i > 0) RowDivider()
                            // The quote form opens on the pair of slugs. The names shown in the
                            // row are not passed on.
                            TransferResultRow(transfer) { onRoute(TransferQuoteRoute(transfer.fromSlug, transfer.toSlug)) }
                        }
                    }
                }
                if (grouped.stopovers.isNotEmpty()) {
                    RowsCard(Modifier.testTag("search.stopovers")) {
                        grouped.stopovers.forEachIndexed { i, item ->
                            if (i > 0) RowDivider()
                            // Stopovers are tour items, so they open and request exactly like the
                            // rows of the tour groups.
                            TourItemRow(item = item, fromName = fromName, onClick = { openTour(item) }, onRequest = { onTourItem(item) })
                        }
                    }
                }
            }
        }
        // boat = false selects the non-boat place line. The same holds for rentals and services
        // below.
        if (shows(SearchGroupFilter.STAYS)) {
            PlacedGroup(GroupIcon.STAY, stringResource(R.string.explore_cat_stays), grouped.stays, boat = false, tag = "search.stays", onOpen = openPlaced)
        }
        if (shows(SearchGroupFilter.RENTALS)) {
            PlacedGroup(GroupIcon.RENTAL, stringResource(R.string.explore_cat_scooters), grouped.rentals, boat = false, tag = "search.rentals", onOpen = openPlaced)
        }
        if (shows(SearchGroupFilter.SERVICES)) {
            PlacedGroup(GroupIcon.SERVICE, stringResource(R.string.explore_row_services), grouped.services, boat = false, tag = "search.services", onOpen = openPlaced)
        }
        // Older responses carry the non-tour offers only in `others`.
        if (filter == SearchGroupFilter.ALL && SearchGroupLogic.legacyOthers(grouped)) {
            // SearchGroupLogic.legacyOthers decides whether this grid appears. It shows only under
            // All, since no chip maps to it.
            ProductGrid(grouped.others, onOpen = { card -> onRoute(ProductRoute(card.kind.wire, card.slug)) })
        }
        if (filter == SearchGroupFilter.ALL && grouped.elsewhere.isNotEmpty()) {
            // The open flag is keyed by the query, so a new search starts with this group
            // collapsed again.
            var open by rememberSaveable(payload.query) { mutableStateOf(false) }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The header row toggles the flag, so this group can be collapsed again, unlike
                // the see-all links.
                ClosedRow(
                    title = stringResource(R.string.tourgrp_elsewhere_title),
                    count = grouped.elsewhere.size,
                    expanded = open,
                    tag = "search.elsewhere",
                ) { open = !open }
                if (open) {
                    RowsCard {
                        grouped.elsewhere.forEachIndexed { i, item ->
                            if (i > 0) RowDivider()
                            // These rows get no start place, unlike the other tour rows, which get
                            // fromName.
                            TourItemRow(item = item, fromName = null, onClick = { openTour(item) }, onRequest = { onTourItem(item) })
                        }
                    }
                }
            }
        }
        // On the destination page, the page draws its own end, so the footer is left out here.
        if (!fromDestination) BrowseFooter()
    }
}

/** The chips of the populated groups, each with its count; All carries none. */
@Composable
private fun GroupChips(
    grouped: SearchGrouped,
    payload: SearchPayload,
    selected: SearchGroupFilter,
    onSelect: (SearchGroupFilter) -> Unit,
) {
    // The chip list and its order come from SearchGroupLogic.chips. This function only draws them.
    val chips = SearchGroupLogic.chips(grouped, payload)
    // Only All: nothing to choose between.
    if (chips.size < 2) return
    // A chip missing from counts shows its bare label; per this function's doc comment, that is
    // the case for All.
    val counts = SearchGroupLogic.counts(grouped, payload)
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = BkCustomer.Spacing.page),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        chips.forEach { chip ->
            val label = stringResource(chip.title)
            // The count follows the label after two spaces, for example "Stays  4". The test tag
            // is the lowercased filter name, such as "search.group.guided".
            BkFilterChip(
                label = counts[chip]?.let { "$label  $it" } ?: label,
                selected = chip == selected,
                onClick = { onSelect(chip) },
                modifier = Modifier.testTag("search.group.${chip.name.lowercase()}"),
            )
        }
    }
}

/** The chip label of a group. */
private val SearchGroupFilter.title: Int
    get() = when (this) {
        // The when is exhaustive with no else branch, so a new SearchGroupFilter value does not
        // compile until it is given a label here.
        SearchGroupFilter.ALL -> R.string.common_all
        SearchGroupFilter.GUIDED -> R.string.tourgrp_guided_title
        // The driver chip always uses the plain title, without the start place that the group
        // header may add.
        SearchGroupFilter.DRIVER -> R.string.tourgrp_driver_title_plain
        SearchGroupFilter.EXPERIENCES -> R.string.explore_row_experiences
        SearchGroupFilter.BOATS -> R.string.boats_home_title
        SearchGroupFilter.TRANSFER -> R.string.explore_cat_transfers
        SearchGroupFilter.STAYS -> R.string.explore_cat_stays
        SearchGroupFilter.RENTALS -> R.string.explore_cat_scooters
        SearchGroupFilter.SERVICES -> R.string.explore_row_services
    }

/**
 * A tour group: header, then the [preview] rows in one card and, while collapsed with more
 * rows left, a "see all" link that expands it. Nothing when [items] is empty.
 */
@Composable
private fun TourGroup(
    icon: GroupIcon,
    title: String,
    subtitle: String?,
    items: List<TourItem>,
    tag: String,
    fromName: String?,
    onOpen: (TourItem) -> Unit,
    onRequest: (TourItem) -> Unit,
    preview: (List<TourItem>, Boolean) -> List<TourItem> = { list, expanded -> SearchGroupLogic.preview(list, expanded) },
) {
    if (items.isEmpty()) return
    // Expansion is saved per tag, so each group keeps its own state, and it survives recreation.
    var expanded by rememberSaveable(tag) { mutableStateOf(false) }
    // shown is the preview while collapsed. When expanded, the default rule comes from
    // SearchGroupLogic.preview, and the driver group uses driverPreview.
    val shown = preview(items, expanded)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GroupHeader(icon, title, subtitle, items.size)
        RowsCard(Modifier.testTag(tag)) {
            shown.forEachIndexed { i, item ->
                if (i > 0) RowDivider()
                TourItemRow(item = item, fromName = fromName, onClick = { onOpen(item) }, onRequest = { onRequest(item) })
            }
            // The link appears only when the preview dropped rows. Nothing sets expanded back to
            // false, so expanding is one-way.
            if (shown.size < items.size) {
                RowDivider()
                // The link's tag extends the group's tag, for example "search.guided.more".
                LinkRow(stringResource(R.string.common_see_all), "$tag.more") { expanded = true }
            }
        }
    }
}

/** A group of placed offers (boats, stays, rentals, services) with the same preview rule. */
@Composable
private fun PlacedGroup(
    icon: GroupIcon,
    title: String,
    items: List<SearchPlaced>,
    boat: Boolean,
    tag: String,
    onOpen: (SearchPlaced) -> Unit,
) {
    // Same rule as TourGroup: an empty list draws neither header nor card.
    if (items.isEmpty()) return
    var expanded by rememberSaveable(tag) { mutableStateOf(false) }
    // The placed groups always use the default preview; they take no custom preview rule.
    val shown = SearchGroupLogic.preview(items, expanded)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The header count is the full list size, even while the preview shows fewer rows.
        GroupHeader(icon, title, null, items.size)
        RowsCard(Modifier.testTag(tag)) {
            shown.forEachIndexed { i, placed ->
                if (i > 0) RowDivider()
                PlacedRow(placed, boat) { onOpen(placed) }
            }
            if (shown.size < items.size) {
                RowDivider()
                // As in TourGroup, the link only expands, and its tag is the group tag plus
                // ".more".
                LinkRow(stringResource(R.string.common_see_all), "$tag.more") { expanded = true }
            }
        }
    }
}

/** One placed offer: photo, title, the place/distance line and the price line. */
@Composable
private fun PlacedRow(placed: SearchPlaced, boat: Boolean, onClick: () -> Unit) {
    val s = rememberStrings()
    // Each row's test tag is built from the card slug, so two offers with the same slug get the
    // same tag.
    BkPhotoRow(placed.card.imageUrl, placed.card.title, "search.placed.${placed.card.slug}", onClick) {
        // SearchGroupLogic.placeLine may return null; then the row skips the place line and shows
        // only the price.
        SearchGroupLogic.placeLine(placed, boat, s)?.let {
            Text(text = it, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
        }
        // BkPriceLine gets the whole card, so the price text follows the card's own price fields.
        BkPriceLine(placed.card)
    }
}

/** One transfer of the group: the car tile, "from → to" and the per-car from-price. */
@Composable
private fun TransferResultRow(transfer: SearchTransfer, onClick: () -> Unit) {
    val s = rememberStrings()
    // The whole row is one button; the chevron at the end is only a visual cue.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(12.dp)
            .testTag("search.transfer.${transfer.fromSlug}.${transfer.toSlug}"),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile is 44dp with a 24dp icon. The icon has no content description, because the
        // route text names the row.
        Box(
            Modifier.size(44.dp).background(BkColor.card2, RoundedCornerShape(BkCustomer.Radius.tile)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.DirectionsCar, contentDescription = null, modifier = Modifier.size(24.dp), tint = BkColor.ink)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A non-breaking space goes before the arrow, so a wrap at that point moves the arrow
            // together with the first name, and "A → B" never starts a line with the arrow.
            Text(
                text = transfer.fromName + "\u00a0\u2192 " + transfer.toName,
                maxLines = 2,
                style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
            // With a priceFrom, this shows the from-price in euros in the strings' language plus
            // the per-car suffix. Without one, it shows the private-transfer label instead.
            Text(
                text = transfer.priceFrom
                    ?.let { s.get(R.string.tourgrp_from_price, Money.eur(it, s.language)) + " " + s.get(R.string.common_per_car) }
                    ?: s.get(R.string.explore_private_transfer),
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
            )
        }
        // The chevron closes the row, after the text column, which takes all the remaining width.
        BkRowChevron()
    }
}
