/*
 * Draws a trip's hero card: a photo beside or above the trip's text facts, optionally followed by
 * a pay button inside the same card. TripHeroCard picks between the two card shapes, then passes
 * the trip, caption, linked trip and strings to HeroMain. HeroMain chooses a row or a column by
 * isLargeTripText and fills it with HeroPhoto and HeroDetails. HeroDetails stacks the title,
 * dates, status lines and badges, then optional driver and flight rows below a separator. Images
 * are cleared from the semantics tree, while the facts and the driver's name and rating are merged
 * so they read as single stops.
 */
package it.selvitro.customer.features.trips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.RatingCopy
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.fixedSp
import it.selvitro.customer.features.auth.AvatarInitials
import it.selvitro.customer.features.auth.TripTypeIcon
import it.selvitro.customer.features.auth.TripVerticals
import it.selvitro.customer.features.tripdetail.RentalTodoBadge

/**
 * The hero card for a trip. Its shape depends on whether the trip can be paid.
 *
 * A payable trip ([onPay] given and [TripPay] showing it) puts its pay button inside the same card,
 * below the facts. A trip that can't be paid keeps the plain card with the facts alone.
 *
 * The hero-visible facts are merged into one focusable reading stop, so a screen-reader user takes
 * them in at once rather than one chip after another.
 */
@Composable
fun TripHeroCard(
    trip: TripSummary,
    caption: String?,
    linked: TripSummary?,
    s: Strings,
    modifier: Modifier = Modifier,
    onPay: (() -> Unit)? = null,
    paying: Boolean = false,
    onOpen: (() -> Unit)? = null,
) {
    // Both conditions must hold for the paid layout: without onPay there is nothing to call, and
    // when TripPay.shows rejects the trip the button is left out even if a callback is given.
    if (onPay == null || !TripPay.shows(trip)) {
        // Here the card, the click target, the merged semantics node and the test tag all sit on
        // HeroMain itself. The padding comes last, so the tappable and focusable area includes the
        // 14 dp inset.
        HeroMain(
            trip,
            caption,
            linked,
            s,
            modifier.fillMaxWidth().tripCard().opensTrip(onOpen)
                .semantics(mergeDescendants = true) {}
                .testTag("trips.hero")
                .padding(14.dp),
        )
        // The early return keeps the paid layout below from also being composed.
        return
    }

    // The facts and the pay button share one card.
    Column(modifier = modifier.fillMaxWidth().tripCard().opensTrip(onOpen).testTag("trips.hero")) {
        // Only the facts are merged here, not the whole Column. This leaves the pay button as its
        // own focusable, actionable node rather than being folded into the facts' description.
        HeroMain(
            trip,
            caption,
            linked,
            s,
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.padding(14.dp),
        )
        // The top padding is 0 dp because HeroMain already ends with 14 dp of bottom padding. The
        // button therefore sits 14 dp below the facts and 14 dp above the card's bottom edge.
        TripPayButton(
            paying = paying,
            onPay = onPay,
            s = s,
            modifier = Modifier.padding(
                start = 14.dp,
                top = 0.dp,
                end = 14.dp,
                bottom = 14.dp,
            ),
        )
    }
}

/**
 * The photo + facts block. Large fonts get a vertical stack — a wide photo over the facts;
 * otherwise the photo sits in a fixed 128 dp column beside them.
 */
@Composable
private fun HeroMain(
    trip: TripSummary,
    caption: String?,
    linked: TripSummary?,
    strings: Strings,
    modifier: Modifier,
) {
    // The same photo and details are used in both branches; only the arrangement and the photo
    // size differ.
    if (isLargeTripText()) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // In the stacked layout the photo spans the full width at a fixed 170 dp height, so
            // its height does not grow with the font.
            HeroPhoto(trip, Modifier.fillMaxWidth().height(170.dp))
            HeroDetails(trip, caption, linked, strings, Modifier.fillMaxWidth())
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The photo is pinned at 128 × 176 dp. weight(1f) on the details gives them all the
            // width that remains after the photo and the 14 dp gap.
            HeroPhoto(trip, Modifier.size(width = 128.dp, height = 176.dp))
            HeroDetails(trip, caption, linked, strings, Modifier.weight(1f))
        }
    }
}

/** The trip photo, with the symbol fallback. Decorative — the whole hero reads as one. */
@Composable
private fun HeroPhoto(trip: TripSummary, modifier: Modifier) {
    // This modifier is built once and shared by both branches, so the fallback box gets the same
    // rounded corners and is also hidden from accessibility.
    val photoModifier = modifier.clip(RoundedCornerShape(BkCustomer.Radius.tile)).clearAndSetSemantics {}

    val imageUrl = trip.imageUrl
    if (imageUrl != null) {
        // RemoteImage also receives the vector from TripVerticals.symbol for this trip.
        RemoteImage(imageUrl, photoModifier, TripVerticals.symbol(trip).vector)
    } else {
        // With no image URL, the card2 background and a 40 dp faint TripTypeIcon fill the same
        // rounded area.
        Box(modifier = photoModifier.background(BkColor.card2), contentAlignment = Alignment.Center) {
            TripTypeIcon(trip, size = 40.dp, tint = BkColor.faint)
        }
    }
}

/** The text facts: kind, when, respond-by urgency, the status pill, the rental todo, the driver, the flight. */
@Composable
private fun HeroDetails(
    trip: TripSummary,
    caption: String?,
    linked: TripSummary?,
    strings: Strings,
    modifier: Modifier,
) {
    val driver = trip.driver
    val processing = TripStatusStyle.driverToBeAssigned(trip)
    // A blank or whitespace-only flight number becomes null, so no chip is shown. For example "
    // AB12  " is shown as "AB12", while "   " hides the chip.
    val flight = trip.flightNumber?.trim()?.takeIf { it.isNotEmpty() }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = TripCardText.heroTitle(trip, strings),
            style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold),
        )
        if (caption != null) {
            Text(text = caption, style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
        }
        // The date line is set at 16 sp, larger than the caption, and is always shown.
        TripDateLine(TripDates.line(trip, strings.language, true), 16.sp)
        // When respondBy returns null, no line is added and the Column's 8 dp spacing is not spent
        // on it.
        TripStatusStyle.respondBy(trip, strings)?.let { respondBy ->
            // Coloured amber, not just worded.
            Text(
                text = respondBy,
                modifier = Modifier.testTag("trips.respondBy"),
                style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 15.sp),
            )
        }
        TripStatusPill(trip, linked, strings, size = 14.sp)

        RentalTodoBadge(trip, strings)

        // The separator appears only if at least one of the lines below will follow it: the driver
        // row, the "to be assigned" text or the flight chip.
        if (driver != null || processing || flight != null) {
            BkSeparator(modifier = Modifier.padding(vertical = 2.dp))
        }
        // A known driver takes priority. When driver is non-null, the "to be assigned" text is
        // never shown, even if processing is true.
        if (driver != null) {
            DriverRow(driver, vehicle = TripCardText.vehicleLine(trip.vehicle), strings = strings)
        } else if (processing) {
            // Only the driver assignment is outstanding.
            Text(
                text = strings[R.string.trips_driver_tba],
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
            )
        }
        if (flight != null) {
            FlightChip(flight)
        }
    }
}

/**
 * The driver row: avatar, name + rating and vehicle.
 *
 * The name and rating merge into one focusable stop ([NameAndRating]).
 */
@Composable
private fun DriverRow(driver: TripSummary.Driver, vehicle: String?, strings: Strings) {
    // The avatar keeps its fixed size. weight(1f) lets the text column take the rest of the row,
    // so long names and vehicles wrap instead of pushing the row wider.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        DriverAvatar(driver)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            NameAndRating(driver, strings)
            if (vehicle != null) {
                Text(text = vehicle, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
            }
        }
    }
}

/**
 * The driver's name with their rating reduced to the bare value. The accessible name is merged
 * into one description that leads with the name, followed by the spoken rating.
 */
@Composable
private fun NameAndRating(driver: TripSummary.Driver, strings: Strings) {
    // With no rating, spokenRating is null and the description is the name alone. With a rating,
    // it is the name, a comma and the spoken rating.
    val spokenRating = driver.rating?.let { strings[R.string.a11y_rating_only, RatingCopy.value(it)] }
    val contentDescription = if (spokenRating != null) "${driver.displayName}, $spokenRating" else driver.displayName

    // clearAndSetSemantics replaces the children's semantics, so the star and the bare number are
    // never read on their own. Only the combined description is announced.
    FlowRow(
        modifier = Modifier.clearAndSetSemantics { this.contentDescription = contentDescription },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = driver.displayName,
            style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        )
        val rating = driver.rating
        if (rating != null) {
            // FlowRow wraps the rating under the name when they don't fit on one line.
            // align(CenterVertically) centres it against the name when they share a line.
            Row(
                modifier = Modifier.align(Alignment.CenterVertically),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(15.dp), tint = BkColor.amber)
                Text(text = RatingCopy.value(rating), style = TextStyle(color = BkColor.ink, fontSize = 15.sp))
            }
        }
    }
}

/** The driver's circular photo, or their initials on the glow background when they have none. */
@Composable
private fun DriverAvatar(driver: TripSummary.Driver) {
    // The avatar is cleared from semantics because the driver's name is already announced by
    // NameAndRating next to it.
    val avatarModifier = Modifier.size(36.dp).clip(CircleShape).clearAndSetSemantics {}

    val avatarUrl = driver.avatarUrl
    if (avatarUrl != null) {
        RemoteImage(avatarUrl, avatarModifier, Icons.Filled.Person)
    } else {
        Box(modifier = avatarModifier.background(BkColor.glow), contentAlignment = Alignment.Center) {
            // The initials use fixedSp(14f), unlike the other text here, which uses sp.
            Text(
                text = AvatarInitials.of(driver.displayName, null),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = fixedSp(14f),
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}

/** The flight number as an azure chip. */
@Composable
private fun FlightChip(flightNumber: String) {
    // The clip, the fill and the border all take the same shape, so the 8 % azure fill and the 30
    // % azure outline follow the 8 dp corners together.
    val shape = RoundedCornerShape(8.dp)
    val chipModifier = Modifier
        .clip(shape)
        .background(BkColor.azure.copy(alpha = 0.08f), shape)
        .border(1.dp, BkColor.azure.copy(alpha = 0.30f), shape)

    Row(
        modifier = chipModifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Flight, contentDescription = null, modifier = Modifier.size(15.dp), tint = BkColor.azure2)
        // softWrap = false together with maxLines = 1 keeps the flight number on a single line
        // inside the chip.
        Text(
            text = flightNumber,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.Medium),
        )
    }
}
