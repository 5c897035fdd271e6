/*
 * Renders a full-width card with a departure row, a swap control and a destination row. Each row
 * reads its place from the model when it composes and reports its side through onPick, leaving the
 * choice of a place to the caller. The swap control calls the model directly. The single enabled
 * flag gates all three click targets together.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.MapPinGlyph

/** The swappable From/To place card, with the centred swap control on the separator. */
@Composable
fun TransferPlacesCard(
    model: TransferQuoteModel,
    enabled: Boolean,
    onPick: (TransferSide) -> Unit,
) {
    // Zero card padding lets each row's click area span the full card width, because the rows
    // apply their own padding inside the click modifier.
    BkCustomerCard(Modifier.fillMaxWidth(), padding = 0.dp) {
        Place(model, TransferSide.FROM, enabled, onPick)
        // Swapping goes to the model rather than through onPick, and the rows show the exchanged
        // places only when this composable reads from and to again.
        SwapDivider(enabled, onSwap = { model.swapLocations() })
        Place(model, TransferSide.TO, enabled, onPick)
    }
}

@Composable
private fun Place(
    model: TransferQuoteModel,
    side: TransferSide,
    enabled: Boolean,
    onPick: (TransferSide) -> Unit,
) {
    // A null place means none has been chosen yet. It selects the placeholder name and the
    // lighter, normal-weight text style below.
    val value = if (side == TransferSide.FROM) model.from else model.to
    val label = stringResource(if (side == TransferSide.FROM) R.string.transfer_from else R.string.transfer_to)
    val name = value?.name ?: stringResource(R.string.transfer_choose_place)
    // Modifier order matters here. The clickable and testTag modifiers come before padding, so the
    // ripple and the touch area include the padded space.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = { onPick(side) })
            .testTag(if (side == TransferSide.FROM) "transfer.from" else "transfer.to")
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 28dp slot keeps both names starting at the same x position, even though the
            // takeoff icon is 26dp and the pin is 18dp.
            Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                if (side == TransferSide.FROM) {
                    Icon(Icons.Filled.FlightTakeoff, null, Modifier.size(26.dp), tint = BkColor.azure)
                } else {
                    MapPinGlyph(width = 18.dp)
                }
            }
            // With weight(1f), the name takes the width left after the icon slot and wraps to at
            // most two lines.
            Text(
                name,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                style = TextStyle(
                    color = if (value == null) BkColor.faint else BkColor.ink,
                    fontSize = 16.sp,
                    fontWeight = if (value == null) FontWeight.Normal else FontWeight.Bold,
                ),
            )
        }
    }
}

@Composable
private fun SwapDivider(enabled: Boolean, onSwap: () -> Unit) {
    val description = stringResource(R.string.transfer_swap)
    // The strip is only 24dp tall, but the touch box below uses requiredSize, which ignores the
    // parent's height. When the minimum touch size exceeds 24dp, the box overflows the strip,
    // centred. zIndex(1f) lifts the strip above its sibling rows so the overflow is not covered.
    Box(
        Modifier
            .fillMaxWidth()
            .height(24.dp)
            .zIndex(1f),
        contentAlignment = Alignment.Center,
    ) {
        // The separator is drawn first so the circular button, composed after it in the same Box,
        // sits on top of the line's centre.
        BkSeparator(Modifier.padding(horizontal = 18.dp))
        // The spoken description is set on this clickable box, which is why the swap icon inside
        // passes a null description.
        Box(
            Modifier
                .requiredSize(BkCustomer.Size.minTouch)
                .clickable(enabled = enabled, role = Role.Button, onClick = onSwap)
                .semantics { contentDescription = description }
                .testTag("transfer.swap"),
            contentAlignment = Alignment.Center,
        ) {
            // The 34dp circle is filled with the card colour, so it hides the separator line where
            // the two cross.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(BkColor.card, CircleShape)
                    .border(1.dp, BkColor.line2, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.SwapVert, null, Modifier.size(20.dp), tint = BkColor.azure)
            }
        }
    }
}
