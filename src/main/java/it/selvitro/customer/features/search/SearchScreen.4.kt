/*
 * Renders one search chip in two layers. An outer Box takes the caller's modifier, enforces the
 * touch-height minimum and handles the click. An inner Row draws the visible rounded pill, with
 * the icon and label spaced 6dp apart.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer

// A bordered, clickable chip that shows a text label and an optional clock icon.
@Composable
internal fun SearchChip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showsClock: Boolean = false,
) {
    // One shape feeds clip, background and border, so all three follow the same rounded corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.chip)
    // The click and the touch minimum live on this outer Box, so the tappable area can be taller
    // than the drawn chip, which is centred inside it.
    Box(
        modifier = modifier
            .sizeIn(minHeight = BkCustomer.Size.minTouch)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Padding comes after border in the chain, so the 12dp inset sits inside the outline.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = BkCustomer.Size.chipHeight)
                .clip(shape)
                .background(color = BkColor.card, shape = shape)
                .border(width = 1.dp, color = BkColor.line2, shape = shape)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showsClock) {
                // A null description keeps the icon silent for accessibility; only the label is
                // read.
                Icon(
                    imageVector = Icons.Outlined.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = BkColor.ink,
                )
            }
            // A weight with fill = false lets the label shrink but never stretch. A long label
            // therefore ellipsizes on one line instead of pushing the icon out.
            Text(
                text = text,
                modifier = Modifier.weight(1f, fill = false),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = BkCustomer.Type.chip,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
