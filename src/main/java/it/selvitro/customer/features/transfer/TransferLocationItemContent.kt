/*
 * Draws the list entry at a given index: a location row, selected when its slug equals the current
 * one's, that on tap passes the location and this side to the view model, followed by an inset
 * separator.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator

/**
 * Item renderer for the location `LazyColumn`: a [LocationRow], marked as selected when its slug
 * matches [current], followed by a start-inset [BkSeparator].
 */
internal class TransferLocationItemContent(
    private val items: List<TransferLocation>,
    private val current: TransferLocation?,
    private val vm: TransferQuoteViewModel,
    private val side: TransferSide,
) {
  @Composable
  fun invoke(scope: LazyItemScope, i: Int) {
    // The index must lie within items, or the lookup throws.
    val item = items[i]
    LocationRow(item, item.slug == current?.slug, onClick = { vm.choose(item, side) })
    BkSeparator(modifier = Modifier.padding(start = BkCustomer.Spacing.l))
  }
}
