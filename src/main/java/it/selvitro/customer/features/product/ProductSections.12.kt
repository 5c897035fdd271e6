/*
 * Shows a product's stay facts as one row of equal-width columns, each with an icon above up to
 * two lines of centred text. Thin vertical rules separate the columns, and a separator follows the
 * row. factIcon picks the outlined Material icon for each fact's icon kind.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bathtub
import androidx.compose.material.icons.outlined.Bed
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator

private val muted = BkColor.muted

// ── Stay facts ────────────────────────────────────────────────────────────────

@Composable
private fun StayFactsRow(facts: List<ProductPresentation.Fact>) {
    // An empty list draws nothing at all, not even the trailing separator.
    if (facts.isEmpty()) return
    Column {
        // IntrinsicSize.Min makes the row only as tall as its children's minimum intrinsic height,
        // so every weighted column shares that height.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(horizontal = BkCustomer.Spacing.page, vertical = 14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A rule is drawn only before facts after the first, so n facts get n - 1 rules; three
            // facts give two.
            facts.forEachIndexed { i, fact ->
                if (i > 0) Box(
                    Modifier
                        .padding(top = 4.dp)
                        .width(1.dp)
                        .height(28.dp)
                        .background(BkColor.line),
                )
                // Icon and text are read out together as one item.
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 2.dp)
                        .semantics(mergeDescendants = true) {},
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 28dp box matches the rules' 28dp height, so icons sit level with the
                    // rules whatever the text below wraps to.
                    Box(Modifier.height(28.dp), contentAlignment = Alignment.Center) {
                        // The content description is null because the merged column lets the fact
                        // text speak for the icon.
                        Icon(factIcon(fact.icon), null, Modifier.size(24.dp), tint = BkColor.azure)
                    }
                    Text(fact.text, textAlign = TextAlign.Center, maxLines = 2, style = style(13.sp, muted))
                }
            }
        }
        // The separator belongs to the row and only appears when at least one fact is shown.
        BkSeparator()
    }
}

/**
 * The when has no else branch, so a new FactIcon value stops compilation until it gets an icon
 * here.
 */
private fun factIcon(icon: ProductPresentation.FactIcon): ImageVector = when (icon) {
    ProductPresentation.FactIcon.GUESTS -> Icons.Outlined.Group
    ProductPresentation.FactIcon.BEDROOMS -> Icons.Outlined.Bed
    ProductPresentation.FactIcon.BEDS -> Icons.Outlined.Bedtime
    ProductPresentation.FactIcon.BATHROOMS -> Icons.Outlined.Bathtub
}
