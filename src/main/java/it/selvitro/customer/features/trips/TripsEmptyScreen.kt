/*
 * Renders the trips screen for when there are no trips: suitcase art, a bold centred title, a body
 * text from the caller, two stacked actions and a footnote. It keeps no state of its own, so the
 * caller owns isChecking and both callbacks. All fixed text is read from s, except body and
 * linkTitle, which can be overridden. Test tags on the root and on both buttons let UI tests find
 * them.
 */
package it.selvitro.customer.features.trips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook

/** Schermata vuota dei viaggi, senza viaggi. */
@Composable
fun TripsEmptyScreen(
    body: String,
    isChecking: Boolean,
    s: Strings,
    onLink: () -> Unit,
    onExplore: () -> Unit,
    modifier: Modifier = Modifier,
    /** Titolo del pulsante di collegamento. */
    linkTitle: String = s.get(R.string.trips_empty_link),
) {
    // Fills the width and centres every child, spacing them evenly by Spacing.l.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag("trips.empty"),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The extra top padding adds to the column spacing above the art.
        TripsSuitcaseArt(Modifier.padding(top = BkCustomer.Spacing.s))
        // The heading semantics let accessibility services announce and jump to this title as a
        // heading.
        Text(
            text = s.get(R.string.trips_empty_title),
            textAlign = TextAlign.Center,
            style =
                TextStyle(
                    color = BkColor.ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                ),
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = body,
            textAlign = TextAlign.Center,
            style =
                TextStyle(
                    color = BkColor.muted,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                ),
        )
        // The buttons are start-aligned inside this inner column, while the outer column centres
        // the inner column as a whole.
        Column(
            modifier = Modifier.padding(top = BkCustomer.Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            horizontalAlignment = Alignment.Start,
        ) {
            // The loading state follows isChecking, so the caller must clear it when the check
            // ends.
            BkPrimaryButton(
                text = linkTitle,
                onClick = onLink,
                loading = isChecking,
                modifier = Modifier.testTag("trips.empty.link"),
            )
            // The border and the label share azure2 in the outline look, and the fixed 50.dp
            // height is set here.
            BkIconButton(
                text = s.get(R.string.explore_title),
                onClick = onExplore,
                look =
                    IconButtonLook.Outline(
                        border = BkColor.azure2,
                        tint = BkColor.azure2,
                    ),
                modifier = Modifier.testTag("trips.empty.explore"),
                height = 50.dp,
            )
        }
        // Smaller muted text that closes the screen below the actions.
        Text(
            text = s.get(R.string.trips_empty_footnote),
            textAlign = TextAlign.Center,
            style =
                TextStyle(
                    color = BkColor.muted,
                    fontSize = 12.sp,
                ),
        )
    }
}
