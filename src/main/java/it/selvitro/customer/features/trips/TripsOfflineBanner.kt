/*
 * Draws a full-width card with a cloud-off icon, a sentence built from the save stamp, and a Retry
 * button that calls onRetry. Whether to show the card is decided elsewhere, so this code only lays
 * it out. The sentence takes the remaining width, and the button keeps a minimum touch size at the
 * end of the row.
 */
package it.selvitro.customer.features.trips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import java.time.Instant

/**
 * The trips-screen offline banner: a soft card naming that the shown trips are
 * offline-stale since the [savedAt] stamp, with a Retry affordance.
 * [TripsModel.showsOfflineBanner] decides, this only renders.
 *
 * Reuses [TripCardText.offlineBanner] for the banner sentence.
 */
@Composable
fun TripsOfflineBanner(
    savedAt: Instant?,
    s: Strings,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same rounded shape goes to clip, background and border, so all three follow one outline.
    // The padding comes after the border, so it insets the content inside the card's edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(BkCustomer.Radius.tile))
            .background(BkColor.card2, RoundedCornerShape(BkCustomer.Radius.tile))
            .border(1.dp, BkColor.line, RoundedCornerShape(BkCustomer.Radius.tile))
            .testTag("trips.offline")
            .padding(
                start = 14.dp,
                top = 4.dp,
                end = 8.dp,
                bottom = 4.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because it is only decoration; the sentence next to
        // it carries the meaning.
        Icon(
            imageVector = Icons.Outlined.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = BkColor.muted,
        )
        // weight(1f) gives the sentence all the width left after the icon and the button, which
        // pushes Retry to the end of the row.
        Text(
            text = TripCardText.offlineBanner(savedAt, s),
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
        )
        // sizeIn keeps the tap target at least minTouch on each side even though the label is
        // smaller. The clip comes before clickable, so the press ripple follows the 8 dp corners.
        Box(
            modifier = Modifier
                .sizeIn(
                    minWidth = BkCustomer.Size.minTouch,
                    minHeight = BkCustomer.Size.minTouch,
                )
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onRetry)
                .testTag("trips.offline.retry"),
            contentAlignment = Alignment.Center,
        ) {
            // The label comes from string resources through s, not from a literal.
            Text(
                text = s.get(R.string.common_retry),
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
