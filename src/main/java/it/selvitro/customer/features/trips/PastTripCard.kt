/*
 * Renders one past trip as a card. PastTripCard picks one of two layouts. When an alternatives
 * callback is given and the trip qualifies, it wraps the content in a Column with a CTA button
 * below it. Otherwise it puts the content directly on the card. Both paths share
 * PastTripCardContent, which lays out a vehicle tile, a text column, a status pill and an optional
 * Reviewed block. Where the Reviewed block goes depends on isLargeTripText. All visible strings
 * come from the passed Strings.
 */
package it.selvitro.customer.features.trips

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.features.auth.TripTypeIcon

/**
 * One past trip as a tappable card: bold title, a muted subtitle, an optional [caption], a status
 * pill, and — when the trip has a review — a stars + "Reviewed" block. [linked] is handed to the
 * status pill.
 */
@Composable
fun PastTripCard(
    trip: TripSummary,
    caption: String?,
    linked: TripSummary?,
    s: Strings,
    modifier: Modifier = Modifier,
    /** When non-null (and the trip has alternatives), shows the "Alternatives" CTA under the card. */
    onAlternatives: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
) {
    // Both conditions must hold: a non-null callback alone shows no CTA if TripAlternatives.shows
    // rejects the trip. The card styling, tap handler and test tag go on the outer Column, so the
    // button sits inside the tappable card area.
    if (onAlternatives != null && TripAlternatives.shows(trip)) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .tripCard()
                .opensTrip(onOpen)
                .testTag("trips.past.${trip.id}")
                .padding(bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Semantics merging is applied to the content only, not the Column, so the
            // alternatives button stays its own accessibility node instead of being folded into
            // the card's description.
            PastTripCardContent(
                trip = trip,
                caption = caption,
                linked = linked,
                s = s,
                // Merge descendants so the trip content reads as a single unit.
                modifier = Modifier.semantics(mergeDescendants = true) {},
            )
            // The 14dp horizontal padding matches the content Row's 14dp padding, so the
            // non-full-width button lines up with the card text.
            BkIconButton(
                text = s.get(R.string.trips_alternatives_cta),
                look = IconButtonLook.Primary,
                onClick = onAlternatives,
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .testTag("trips.alternatives"),
                height = 44.dp,
                radius = BkRadius.buttonSmall,
                fullWidth = false,
            )
        }
    } else {
        // Without a CTA, all card modifiers chain onto the content Row itself. The caller's
        // modifier comes first, then card styling, then the tap handler, then the merged semantics
        // and test tag.
        PastTripCardContent(
            trip = trip,
            caption = caption,
            linked = linked,
            s = s,
            modifier = modifier
                .tripCard()
                .opensTrip(onOpen)
                // Single-unit merged semantics, plus the testTag.
                .semantics(mergeDescendants = true) {}
                .testTag("trips.past.${trip.id}"),
        )
    }
}

@Composable
private fun PastTripCardContent(
    trip: TripSummary,
    caption: String?,
    linked: TripSummary?,
    s: Strings,
    modifier: Modifier,
) {
    // Read once so that, for a non-null review, exactly one of the two Reviewed calls below runs:
    // inside the text column when large, beside it otherwise.
    val largeText = isLargeTripText()
    val review = trip.review
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 56dp rounded square with a faint azure wash + the trip's vehicle glyph.
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(
                    BkColor.azure.copy(alpha = 0.08f),
                    RoundedCornerShape(BkCustomer.Radius.tile),
                ),
            contentAlignment = Alignment.Center,
        ) {
            TripTypeIcon(trip = trip, size = 24.dp, tint = BkColor.ink)
        }
        // The weight lets the text column take whatever width remains after the 56dp tile and, at
        // default scale, the end-aligned Reviewed block.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = TripCardText.pastTitle(trip, s),
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            // An empty subtitle is skipped entirely, so the column's 4dp spacing adds no gap for a
            // blank line.
            val subtitle = TripCardText.pastSubtitle(trip, s.language)
            if (subtitle.isNotEmpty()) {
                Text(text = subtitle, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
            }
            // A null caption adds no row; any non-null caption, even empty, is rendered.
            if (caption != null) {
                Text(text = caption, style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            }
            TripStatusPill(trip = trip, linked = linked, s = s, modifier = Modifier.padding(top = 4.dp))
            // Large trip text: the reviewed-stars block moves below the status pill.
            if (largeText && review != null) {
                Reviewed(review, s, alignEnd = false, modifier = Modifier.padding(top = 4.dp))
            }
        }
        // Default scale: the block stays to the right of the text column.
        if (!largeText && review != null) {
            Reviewed(review, s, alignEnd = true)
        }
    }
}

/** 5-star filled/outline block + "Reviewed" — end-aligned beside the text at the default trip text
 *  scale, or start-aligned below the status pill when large trip text is on. The star row is read
 *  out as the rating description only. */
@Composable
private fun Reviewed(review: TripSummary.Review, s: Strings, alignEnd: Boolean, modifier: Modifier = Modifier) {
    // Out-of-range ratings are clamped before both the stars and the spoken text use them: a
    // rating of 7 draws five filled stars and announces 5, and -1 draws five outlines and
    // announces 0.
    val rating = review.rating.coerceIn(0, 5)
    val filled = s.get(R.string.a11y_rating_only, rating.toString())
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
    ) {
        // clearAndSetSemantics replaces the five icon nodes with one description, which is why
        // each Icon passes a null contentDescription.
        Row(
            modifier = Modifier.clearAndSetSemantics { contentDescription = filled },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Always draws five stars; filled when the index is below the rating, so a rating of 3
            // fills indices 0, 1 and 2 and outlines 3 and 4.
            for (i in 0 until 5) {
                Icon(
                    imageVector = if (i < rating) Icons.Filled.Star else Icons.Outlined.StarOutline,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = BkColor.amber,
                )
            }
        }
        // This label keeps its own semantics, so it is read after the rating description rather
        // than hidden with the stars.
        Text(
            text = s.get(R.string.trips_reviewed),
            style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
    }
}
