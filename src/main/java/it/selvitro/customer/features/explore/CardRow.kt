/*
 * One horizontally scrolling row of cards, inset by the page gutter. Every card gets the row's
 * height, so cards that fill their height line up whatever their text length.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import it.selvitro.customer.design.BkCustomer

/**
 * A horizontal card row: [content] laid out with the card gap, scrolling sideways when wider
 * than the screen.
 */
@Composable
internal fun CardRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The padding comes after horizontalScroll, so the gutter scrolls with the cards: at rest the
    // first card lines up with the page edge, and scrolled cards can still reach the screen edge.
    // IntrinsicSize.Max gives every card the height of the tallest.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .height(IntrinsicSize.Max)
            .padding(horizontal = BkCustomer.Spacing.page),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}
