/*
 * Draws a private placeholder for an explore category, showing that category's own icon with one
 * message string that every category shares.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer

// Empty state for a category: its icon above a centred message, in a column.
@Composable
private fun EmptyCategory(
    category: ExploreCategory,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is extended rather than replaced, so its size or placement still
    // applies; the xl horizontal padding keeps the message off the edges, and spacedBy(m) sets the
    // gap between icon and text.
    Column(
        modifier = modifier.padding(horizontal = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes accessibility services skip the icon, leaving the text
        // below to carry the meaning; the muted tint sets it apart from the ink-coloured message.
        Icon(
            imageVector = category.icon,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = BkColor.muted,
        )
        // TextAlign.Center centres each wrapped line inside the text, while the column's
        // CenterHorizontally only centres the text block as a whole.
        Text(
            text = stringResource(R.string.category_empty),
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            ),
        )
    }
}
