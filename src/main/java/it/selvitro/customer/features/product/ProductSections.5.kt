/*
 * Private Compose building blocks for product screens: an icon-and-text row that can show a
 * trailing parenthetical in a muted colour, and a card that stacks a given number of caller-drawn
 * rows. The card calls its row lambda once per index, wrapping each call in padding and putting a
 * separator between rows.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSeparator

private val muted = BkColor.muted

/**
 * A row with a leading icon and a text; when [greysParenthetical] is set, a trailing
 * parenthetical part of the text is drawn in the muted colour.
 */
@Composable
private fun ProductIconRow(icon: ImageVector, text: String, greysParenthetical: Boolean) {
    // When the flag is off, the whole text becomes the head and paren is null, so no muted span is
    // added.
    val (head, paren) = if (greysParenthetical) {
        ProductIcons.splitParenthetical(text)
    } else {
        text to null
    }
    // Merging descendants makes accessibility treat the row as one node, and the icon's null
    // description leaves only the text to be read.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 11.dp).semantics(mergeDescendants = true) {},
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // A fixed 28dp box centres the 22dp icon, so texts line up across rows.
        Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, modifier = Modifier.size(22.dp), tint = BkColor.azure)
        }
        Text(
            buildAnnotatedString {
                append(head)
                // A single space is inserted before the muted part.
                if (paren != null) withStyle(SpanStyle(color = muted)) { append(" $paren") }
            },
            Modifier.weight(1f).padding(start = 14.dp),
            style = style(16.sp),
        )
    }
}

/**
 * A card panel of [count] rows divided by separators.
 */
@Composable
private fun ProductRowsPanel(count: Int, row: @Composable (Int) -> Unit) {
    // Zero content padding lets each separator's 8dp inset reach 6dp further out than the rows'
    // 14dp padding.
    BkCustomerCard(
        Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page),
        contentPadding = 0.dp,
    ) {
        // Only rows after the first get a separator, so 3 rows give 2 separators, and a count of 0
        // leaves the card empty.
        repeat(count) { index ->
            if (index > 0) {
                BkSeparator(Modifier.padding(horizontal = 8.dp))
            }
            Box(Modifier.padding(horizontal = 14.dp)) {
                row(index)
            }
        }
    }
}
