/*
 * Builds the boat section of a category listing inside a lazy list: a heading that pairs a title
 * with the number of cards, then a grid of cards laid out as rows. boatItems adds the heading as
 * one item and then one item per row of cards; each row splits its width evenly across the column
 * count.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.design.BkCustomer

/**
 * Merges the title and count into a single accessibility heading, so both are read together.
 */
@Composable
private fun CountedTitle(text: String, count: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .semantics(mergeDescendants = true) { heading() },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text,
            Modifier
                .weight(1f, fill = false)
                .alignByBaseline(),
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Text(
            count.toString(),
            Modifier.alignByBaseline(),
            style = TextStyle(
                color = BkColor.muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

private fun LazyListScope.boatItems(
    cards: List<ProductCard>,
    port: String?,
    columns: Int,
    onOpen: (ProductCard) -> Unit,
) {
    item(key = "boats-title") {
        CountedTitle(
            text = port?.let { stringResource(R.string.boats_category_all_from, it) }
                ?: stringResource(R.string.boats_category_all),
            count = cards.size,
            modifier = Modifier.testTag("category.boats.title"),
        )
    }
    // columns must be positive or chunked throws; for example 7 cards with 3 columns give rows of
    // 3, 3 and 1, and an empty list gives only the heading with count 0.
    val rows = cards.chunked(columns)
    items(
        items = rows,
        key = { group ->
            val card = group.first()
            "${card.kind.wire}|${card.id}"
        },
    ) { row ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = BkCustomer.Spacing.page)
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { card ->
                PrivateBoatRow(
                    card = card,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(role = Role.Button) { onOpen(card) }
                        .testTag("category.boat.${card.slug}"),
                )
            }
            // Pads a short last row so its cards keep the width of cards in full rows.
            if (row.size < columns) {
                // For example, 3 columns and 1 leftover card give a spacer of weight 2, so the
                // card keeps a third of the width.
                Spacer(Modifier.weight((columns - row.size).toFloat()))
            }
        }
    }
}
