/*
 * Renders a horizontally scrolling row of sort controls for a category list: a chip that opens a
 * dropdown of every CategorySort entry, a price toggle chip, and an optional trailing slot from
 * the caller. The current sort is not held here. It arrives as sort, and every choice leaves
 * through onSort, so the caller must recompose with the new value before the check mark and the
 * price chip change. The only local state is whether the dropdown is open.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Sell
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkFilterChip

/**
 * Stateless with respect to sorting: it only reflects the sort it is given and reports each choice
 * through onSort.
 */
@Composable
private fun SortChips(
    sort: CategorySort,
    onSort: (CategorySort) -> Unit,
    extra: @Composable () -> Unit = {},
) {
    // Open flag for the dropdown. It starts closed and is kept across recompositions by remember.
    val menu = remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = BkCustomer.Spacing.page),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Wrapping the chip and the menu in one Box anchors the DropdownMenu to the sort chip's
        // position.
        Box(contentAlignment = Alignment.TopStart) {
            // selected is always false, so this chip never shows a selected state. The active sort
            // appears in its label instead.
            BkFilterChip(
                stringResource(R.string.category_sort, stringResource(sort.title)),
                selected = false,
                onClick = { menu.value = true },
                modifier = Modifier.testTag("category.sort"),
                trailingIcon = Icons.Filled.KeyboardArrowDown,
                iconAfter = true,
            )
            // Dismissing the menu (tapping outside it or pressing back) closes it without calling
            // onSort.
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
                containerColor = BkColor.card,
            ) {
                // Lists entries in declaration order. Each test tag is built from the lowercased
                // entry name, so PRICE gets "category.sort.price".
                CategorySort.entries.forEach { entry ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(entry.title),
                                style = TextStyle(color = BkColor.ink, fontSize = 16.sp),
                            )
                        },
                        onClick = {
                            onSort(entry)
                            menu.value = false
                        },
                        trailingIcon = {
                            if (entry == sort) {
                                // Only the entry equal to the current sort gets the check mark,
                                // which has no content description.
                                Icon(Icons.Filled.Check, null, tint = BkColor.azure)
                            }
                        },
                        modifier = Modifier.testTag("category.sort.${entry.name.lowercase()}"),
                    )
                }
            }
        }
        // Works as a toggle. When PRICE is active, a tap switches to RATING rather than to
        // whatever sort came before; any other sort switches to PRICE.
        BkFilterChip(
            stringResource(CategorySort.PRICE.title),
            selected = sort == CategorySort.PRICE,
            onClick = {
                onSort(if (sort == CategorySort.PRICE) CategorySort.RATING else CategorySort.PRICE)
            },
            modifier = Modifier.testTag("category.price"),
            icon = Icons.Outlined.Sell,
            highlightSelection = true,
        )
        // extra defaults to empty content and is placed last in the same scrolling row, using the
        // same 6dp spacing.
        extra()
    }
}
