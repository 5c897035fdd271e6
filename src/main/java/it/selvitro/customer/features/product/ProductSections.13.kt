/*
 * Renders two parts of a product's stay page in Compose: amenity names as wrapping pill-shaped
 * chips, and a titled panel of label/value info rows. Each chip or row merges its children into
 * one accessibility node, and its icons carry no content description, so a screen reader reads
 * only the text. The file-level muted colour is shared by info-row icons and values.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator

/**
 * Shared tint for info-row icons and their right-hand values.
 */
private val muted = BkColor.muted

@Composable
private fun StayAmenityChips(
    names: List<String>,
) {
    // FlowRow wraps chips onto a new line once they exceed the padded page width, with 8dp gaps
    // both between chips and between lines.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per name, in list order; duplicate names give duplicate chips, and an empty
        // list renders an empty FlowRow.
        names.forEach { name ->
            Row(
                modifier = Modifier
                    .heightIn(min = 38.dp)
                    .background(BkColor.card, CircleShape)
                    .border(1.dp, BkColor.line2, CircleShape)
                    .padding(horizontal = 14.dp, vertical = 6.dp)
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon is chosen from the chip's own name and is decorative, since the text
                // beside it already names the amenity.
                Icon(
                    imageVector = ProductIcons.amenity(name).vector,
                    contentDescription = null,
                    tint = BkColor.azure,
                    modifier = Modifier.size(17.dp),
                )
                Text(name, style = style(15.sp))
            }
        }
    }
}

@Composable
private fun StayInfoPanel(
    title: String,
    rows: List<ProductPresentation.InfoRow>,
) {
    ProductPanel(title = title) {
        Column {
            // A separator is drawn only before rows after the first, so 3 rows give 2 separators,
            // with none at the top or bottom.
            rows.forEachIndexed { index, row ->
                if (index > 0) BkSeparator()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp)
                        .semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The row is top-aligned, so the 1dp top padding shifts the icon down relative
                    // to the first line of text.
                    Icon(
                        imageVector = infoIcon(row.icon),
                        contentDescription = null,
                        tint = muted,
                        modifier = Modifier
                            .padding(top = 1.dp)
                            .size(19.dp),
                    )
                    Text(row.label, style = style(16.sp))
                    // weight(1f) gives the value all width left after the icon and label, and End
                    // alignment pushes it to the right edge, so a long value wraps inside that
                    // space while the label keeps its natural width.
                    Text(
                        text = row.value,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.End,
                        style = style(15.sp, muted),
                    )
                }
            }
        }
    }
}
