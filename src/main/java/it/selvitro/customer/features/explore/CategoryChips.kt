/*
 * Shows a horizontally scrolling row of tappable chips, one for each ExploreCategory, each with an
 * icon and a localized label. Two extension properties map every category to a string resource id
 * and an outlined Material icon. CategoryChips walks the enum entries and builds a private Chip
 * for each one, passing the tapped category to onSelect. Both mappings are exhaustive `when`
 * expressions with no else branch, so a new category will not compile until both are extended.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bed
import androidx.compose.material.icons.outlined.CarRental
import androidx.compose.material.icons.outlined.DirectionsBoat
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Moped
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer

/**
 * This holds a string resource id, not text; Chip resolves it with stringResource during
 * composition, so the label follows the device language.
 */
val ExploreCategory.title: Int
    get() = when (this) {
        ExploreCategory.TRANSFERS -> R.string.explore_cat_transfers
        ExploreCategory.BOAT_TOURS -> R.string.explore_cat_private_boats
        ExploreCategory.STAYS -> R.string.explore_cat_stays
        ExploreCategory.SCOOTERS -> R.string.explore_cat_scooters
        ExploreCategory.CARS -> R.string.explore_cat_cars
        ExploreCategory.EXPERIENCES -> R.string.explore_cat_experiences
    }

/**
 * The icon is decorative only; Chip gives it no content description because the label next to it
 * carries the meaning.
 */
val ExploreCategory.icon: ImageVector
    get() = when (this) {
        ExploreCategory.TRANSFERS -> Icons.Outlined.DirectionsCar
        ExploreCategory.BOAT_TOURS -> Icons.Outlined.DirectionsBoat
        ExploreCategory.STAYS -> Icons.Outlined.Bed
        ExploreCategory.SCOOTERS -> Icons.Outlined.Moped
        ExploreCategory.CARS -> Icons.Outlined.CarRental
        ExploreCategory.EXPERIENCES -> Icons.Outlined.StarOutline
    }

@Composable
fun CategoryChips(
    modifier: Modifier = Modifier,
    onSelect: (ExploreCategory) -> Unit,
) {
    // Padding comes after horizontalScroll, so it sits inside the scrolling content: at rest the
    // first chip lines up with the page gutter, and scrolled chips can still reach the screen
    // edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = BkCustomer.Spacing.page),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Chips appear in the enum's declaration order, so reordering the enum reorders the row.
        for (category in ExploreCategory.entries) {
            // Each lambda captures its own loop value, so every chip reports its own category.
            Chip(category = category) { onSelect(category) }
        }
    }
}

@Composable
private fun Chip(category: ExploreCategory, onClick: () -> Unit) {
    // The same shape is used for clip, background and border, so the press ripple matches the
    // drawn outline.
    val shape = RoundedCornerShape(BkCustomer.Radius.chip)
    // The outer box keeps the minimum touch target; the inner row draws the smaller visible chip.
    Box(
        modifier = Modifier
            .defaultMinSize(minHeight = BkCustomer.Size.minTouch)
            .clip(shape)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("category.chip.${category.name.lowercase()}"),
        contentAlignment = Alignment.Center
    ) {
        // The Box centers this row vertically when minTouch is taller than chipHeight.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = BkCustomer.Size.chipHeight)
                .background(BkColor.card, shape)
                .border(1.dp, BkColor.line2, shape)
                .padding(PaddingValues(horizontal = 12.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = category.icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = BkColor.azure
            )
            Spacer(Modifier.width(5.dp))
            // With maxLines = 1 every chip stays one line tall, which keeps the row height
            // uniform.
            Text(
                text = stringResource(category.title),
                maxLines = 1,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = BkCustomer.Type.chip,
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
    }
}
