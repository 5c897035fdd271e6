/*
 * Renders a product section listing requirement lines as rows, each with an icon picked from the
 * line's text in a bordered square and the text beside it. Rows stack in a full-width column
 * padded to the page margin.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator

private val muted: Color = BkColor.muted

/** Cosa sapere: per ogni voce un'icona e il testo, separate da un divisore. */
@Composable
private fun ScooterGoodToKnow(requirements: List<String>) {
    // One shape instance serves both the fill and the border, so their corners match.
    val shape = RoundedCornerShape(9.dp)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page),
        verticalArrangement = Arrangement.Top,
    ) {
        // A separator goes only before rows after the first, so three lines give two separators;
        // an empty list draws nothing.
        requirements.forEachIndexed { i, line ->
            if (i > 0) BkSeparator()
            // Merging descendants makes each row one accessibility node; the icon has no content
            // description, so only the text is read.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(36.dp).background(BkColor.card2, shape).border(1.dp, BkColor.line, shape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(ProductIcons.requirement(line).vector, null, Modifier.size(18.dp), tint = muted)
                }
                // The weight gives the text whatever width is left after the 36 dp box and the 14
                // dp gap.
                Text(line, Modifier.weight(1f), style = style(16.sp))
            }
        }
    }
}
