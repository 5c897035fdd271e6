/*
 * Draws one trip booking as a rounded, optionally tappable card, with an optional pay button under
 * it. TripRow decides whether paying is offered, builds the card modifier chain and hands it to
 * TripRowContent. TripRowContent lays out the icon, a text column and the status pill. The
 * font-scale check moves the pill from a trailing slot into the text column. TripDateLine and
 * TripStatusPill are shared pieces that emit nothing when they have no text or pill style.
 */
package it.selvitro.customer.features.trips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkStatusPill
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.features.auth.TripTypeIcon
import it.selvitro.customer.features.tripdetail.RentalTodoBadge

/** True at a font scale of 1.3 or more, where the status pill drops below the text. */
@Composable
internal fun isLargeTripText(): Boolean = LocalDensity.current.fontScale >= 1.3f

/**
 * Clip comes first in the chain, so the background, the border and the ripple of any clickable
 * added after it are all cut to the same rounded card shape.
 */
internal fun Modifier.tripCard(): Modifier {
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    return clip(shape).background(BkColor.card, shape).border(1.dp, BkColor.line, shape)
}

/**
 * A null callback leaves the card without click handling or a Button role, so accessibility
 * services do not announce a control that does nothing.
 */
internal fun Modifier.opensTrip(onOpen: (() -> Unit)?): Modifier =
    if (onOpen == null) this else clickable(role = Role.Button, onClick = onOpen)

/**
 * The booking row: icon, title, caption, date line, add-ons, respond-by note,
 * rental to-do badge, driver-to-be-assigned and the status pill, plus a pay
 * button when paying is offered. At large font scale the pill drops below the
 * text.
 */
@Composable
fun TripRow(
    trip: TripSummary,
    caption: String?,
    linked: TripSummary?,
    s: Strings,
    modifier: Modifier = Modifier,
    onPay: (() -> Unit)? = null,
    paying: Boolean = false,
    onOpen: (() -> Unit)? = null,
) {
    // Both conditions must hold: a non-null onPay and TripPay.shows(trip). If either fails, the
    // row falls back to the single merged layout.
    val payVisible = onPay != null && TripPay.shows(trip)
    val base =
        if (payVisible) {
            // With a pay button, the card itself is not merged, so the button stays a separate,
            // focusable control. Padding comes after tripCard, so the 16 by 14 dp inset sits
            // inside the border.
            modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .tripCard()
                .opensTrip(onOpen)
                .testTag("trips.row.${trip.id}")
                .padding(horizontal = 16.dp, vertical = 14.dp)
        } else {
            // The contents merge into one control instead of announcing each
            // line separately.
            modifier
                .heightIn(min = 76.dp)
                .tripCard()
                .opensTrip(onOpen)
                .semantics(mergeDescendants = true) {}
                .testTag("trips.row.${trip.id}")
                .padding(horizontal = 16.dp, vertical = 14.dp)
        }
    // Paying stacks the trip content above the button with a 12 dp gap. The card modifier goes on
    // this Column rather than on the content Row.
    if (payVisible) {
        Column(
            base,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The content gets a fresh modifier because base is already used by the Column.
            // Merging here keeps the trip lines announced as one item, apart from the pay button.
            TripRowContent(trip, caption, linked, s, Modifier.semantics(mergeDescendants = true) {})
            TripPayButton(paying, onPay, s)
        }
    } else {
        // Without pay, the whole card is the Row. TripRowContent adds fillMaxWidth itself, which
        // is why base in this branch omits it.
        TripRowContent(trip, caption, linked, s, base)
    }
}

@Composable
private fun TripRowContent(summary: TripSummary, caption: String?, linked: TripSummary?, strings: Strings, base: Modifier) {
    // At fontScale 1.3 this is true, and the pill is placed inside the text column. At 1.15 it is
    // false, and the pill stays at the Row's trailing edge.
    val vertical = isLargeTripText()
    Row(
        base.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TripTypeIcon(summary, 24.dp, tint = BkColor.azure2)
        // Weight 1 gives the text column all the width left after the 24 dp icon, the pill and the
        // 14 dp gaps.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                TripCardText.title(summary, strings),
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            caption?.let { Text(it, style = TextStyle(color = BkColor.muted, fontSize = 13.sp)) }
            TripDateLine(TripDates.line(summary, strings.language))
            // Add-ons: at most 2 lines.
            if (summary.addons.isNotEmpty()) {
                // Each add-on shows its text unless that is null or blank, in which case its title
                // is used. Text "  " with title "Child seat" gives "Child seat", and the entries
                // are joined with " · ".
                Text(
                    summary.addons.joinToString(" · ") { it.text?.takeIf(CharSequence::isNotBlank) ?: it.title },
                    modifier = Modifier.testTag("trips.addons"),
                    style = TextStyle(color = BkColor.azure2, fontSize = 14.sp),
                    maxLines = 2,
                )
            }
            // Respond-by note: wraps instead of clipping.
            TripStatusStyle.respondBy(summary, strings)?.let {
                // No line is emitted when respondBy returns null. The Text has no maxLines, so a
                // long note keeps all its lines.
                Text(
                    it,
                    modifier = Modifier.testTag("trips.respondBy"),
                    style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 14.sp),
                )
            }
            RentalTodoBadge(summary, strings)
            if (TripStatusStyle.driverToBeAssigned(summary)) {
                Text(strings[R.string.trips_driver_tba], style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
            }
            // Large text: the status wraps under the text instead of clipping.
            if (vertical) TripStatusPill(summary, linked, strings, Modifier.padding(top = 4.dp))
        }
        // The trailing pill is centred vertically against the whole text column.
        if (!vertical) TripStatusPill(summary, linked, strings)
    }
}

@Composable
internal fun TripPayButton(paying: Boolean, onPay: () -> Unit, s: Strings, modifier: Modifier = Modifier) {
    // While paying is true the button is disabled and drawn in the muted solid look, so taps
    // cannot call onPay again until the caller clears paying.
    BkIconButton(
        text = s[R.string.trips_pay_now],
        look =
            if (paying) {
                IconButtonLook.Solid(fill = BkColor.card2, foreground = BkColor.faint, border = BkColor.line)
            } else {
                IconButtonLook.Primary
            },
        onClick = onPay,
        modifier = modifier.testTag("trips.payNow"),
        height = 44.dp,
        radius = BkRadius.buttonSmall,
        false,
        enabled = !paying,
    )
}

/** The trip's date line, with a calendar icon sized to the text. */
@Composable
fun TripDateLine(text: String, size: TextUnit = 15.sp) {
    // Returning before the Row means nothing is emitted, so the parent's spacedBy adds no gap and
    // no lone calendar icon appears.
    if (text.isEmpty()) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The icon is 2 units smaller than the font size, read as dp: 15.sp gives a 13 dp icon. It
        // has no content description because the text beside it carries the meaning.
        Icon(Icons.Outlined.CalendarToday, null, Modifier.size((size.value - 2).dp), tint = BkColor.muted)
        Text(text, style = TextStyle(color = BkColor.muted, fontSize = size))
    }
}

@Composable
fun TripStatusPill(trip: TripSummary, linked: TripSummary?, s: Strings, modifier: Modifier = Modifier, size: TextUnit = 13.sp) {
    // A null style from TripStatusStyle.pill emits nothing. The outlined flag is worked out from
    // the trip alone, without linked.
    val style = TripStatusStyle.pill(trip, linked, s) ?: return
    BkStatusPill(
        text = style.text,
        modifier = modifier,
        tone = style.tone,
        icon = style.icon.vector,
        outlined = TripStatusStyle.outlined(trip),
        fontSize = size,
    )
}
