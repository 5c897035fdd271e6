/*
 * Renders three pieces of the category screen's explore UI: a horizontally scrolling row of filter
 * and sort chips with a sort dropdown, an error banner with a retry button for when boats fail to
 * load, and a full-width tappable link. None of the composables holds data of its own beyond the
 * dropdown's open flag; every tap is passed up through the callback parameters, so the caller owns
 * the filters, the sort and the retry logic. The chips and the dropdown in SortChips share one
 * remembered Boolean, which is changed only through setSortExpanded.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Anchor
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Water
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.R

// This file shows part of the CategoryScreen declarations: the sort chips,
// the boats load error banner and the tours link. It uses one member declared elsewhere:
// private fun setSortExpanded(state: MutableState<Boolean>, value: Boolean)

// ── Sort chips (filter chips + sort dropdown) ────────────────────────────────

@Composable
private fun SortChips(
    active: Set<AirFilter>,
    count: Int,
    sort: CategorySort,
    activeCityName: String?,
    onFilterToggle: (AirFilter) -> Unit,
    onFilters: () -> Unit,
    onSort: (CategorySort) -> Unit,
) {
    // Local to this SortChips call and remembered across recompositions, so the dropdown starts
    // closed and stays open until a dismiss or an item click resets it.
    val sortExpanded = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = BkCustomer.Spacing.page),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            item {
                // With count 3 the label is the filters string, then ": ", then the formatted
                // number. With count 0 or below it is the plain string and the chip is not active.
                FilterChip(
                    icon = Icons.Outlined.Tune,
                    label = if (count > 0)
                        stringResource(R.string.boats_chip_filters) +
                            ": " + stringResource(R.string.common_number, count)
                    else
                        stringResource(R.string.boats_chip_filters),
                    active = count > 0,
                    onClick = onFilters,
                    testTag = "category.air.filters",
                )
            }
            item {
                // Falls back to the generic location string when no city is set. Its click is the
                // only place in this code that sets sortExpanded to true, so this chip is what
                // opens the dropdown below.
                FilterChip(
                    icon = Icons.Outlined.LocationOn,
                    label = activeCityName ?: stringResource(R.string.common_location),
                    active = false,
                    onClick = { setSortExpanded(sortExpanded, true); Unit },
                    testTag = "category.air.city",
                )
            }
            item {
                // Toggles rather than choosing: from PRICE a tap sends POPULAR, and from any other
                // sort it sends PRICE. The chip shows as active only while PRICE is the current
                // sort.
                FilterChip(
                    icon = null,
                    label = stringResource(R.string.boats_chip_sort),
                    active = sort == CategorySort.PRICE,
                    onClick = {
                        onSort(if (sort == CategorySort.PRICE) CategorySort.POPULAR else CategorySort.PRICE)
                    },
                    testTag = "category.air.sort",
                )
            }
            // Emits one chip per AirFilter entry. Because the icon `when` has no else branch, a
            // new AirFilter entry will not compile until it gets an icon here.
            AirFilter.entries.forEach { f ->
                item {
                    // Membership in the caller's set decides the highlight; toggling only reports
                    // f upward, so the chip changes only after the caller passes a new set.
                    val selected = f in active
                    FilterChip(
                        icon = when (f) {
                            AirFilter.WATER -> Icons.Outlined.Water
                            AirFilter.CHARTER -> Icons.Outlined.Anchor
                        },
                        label = f.label(),
                        active = selected,
                        onClick = { onFilterToggle(f) },
                        testTag = "category.air.chip.${f.name.lowercase()}",
                    )
                }
            }
        }
        // Declared after the LazyRow inside the same Column, so the menu is laid out against this
        // Column. Its visibility follows only sortExpanded.value.
        DropdownMenu(
            expanded = sortExpanded.value,
            onDismissRequest = { setSortExpanded(sortExpanded, false) },
            modifier = Modifier.background(BkColor.card),
        ) {
            // Lists every sort option, showing the current one in bold. A click closes the menu
            // before reporting the choice, so onSort runs with the menu already closed.
            CategorySort.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label(), color = BkColor.text, fontWeight = if (option == sort) FontWeight.Bold else FontWeight.Normal) },
                    onClick = {
                        setSortExpanded(sortExpanded, false)
                        onSort(option)
                    },
                    modifier = Modifier.testTag("category.sort.${option.name.lowercase()}"),
                )
            }
        }
    }
}

// ── Boats load error ──────────────────────────────────────────────────────────

@Composable
private fun BoatsBanner(onRetry: () -> Unit) {
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // Modifier order matters here: the first padding keeps the page margin outside the background
    // and border, and the second padding insets the content inside them.
    Row(
        modifier = Modifier
            .padding(horizontal = BkCustomer.Spacing.page)
            .fillMaxWidth()
            .background(BkColor.card2, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(start = 14.dp, top = 4.dp, end = 8.dp, bottom = 4.dp)
            .testTag("category.boats.error"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the icon as decorative, so the message text alone
        // carries the meaning for accessibility.
        Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(19.dp), tint = BkColor.muted)
        // The weight makes the message take the remaining width, which pushes the retry control to
        // the row's end edge.
        Text(
            text = stringResource(R.string.boats_load_error),
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
        )
        // The minimum size keeps the retry target at least minTouch in both directions, even
        // though its text is smaller.
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = BkCustomer.Size.minTouch, minHeight = BkCustomer.Size.minTouch)
                .clickable(onClick = onRetry, role = Role.Button)
                .testTag("category.boats.retry"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.common_retry),
                style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

// ── Tours link inside Auto ────────────────────────────────────────────────────

@Composable
private fun ToursLink(onClick: () -> Unit) {
    // The padding comes before clickable, so the page margins lie outside the tap and ripple area.
    // The minimum height gives the link a touch target of at least minTouch.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .defaultMinSize(minHeight = BkCustomer.Size.minTouch)
            .clickable(onClick = onClick, role = Role.Button)
            .testTag("category.tours-link"),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = stringResource(R.string.boatsnear_shared_link),
            style = TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
