/*
 * Renders the home "Your trip" card for the first trip in a list. YourTripCard builds the
 * clickable card shell and hands that trip to YourTripPhoto, which draws the image, chips and date
 * overlay, and to YourTripBody, which shows the route or title, a rule, the contact row and the
 * Details pill. The card tap and the Details pill both call onOpenTrip with the same trip. Only
 * the status chip sees the whole trip list. DriverOrTeamContact is the one part with side effects:
 * while no driver is matched, it loads the trip detail through the app graph's tripDetailApi to
 * show the operator.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.api.TripDetail
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSectionTitle
import it.selvitro.customer.design.PillTone
import it.selvitro.customer.design.RatingCopy
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.fixedSp
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.AvatarInitials
import it.selvitro.customer.features.auth.TripTypeIcon
import it.selvitro.customer.features.auth.TripVerticals
import it.selvitro.customer.features.trips.TripCardText
import it.selvitro.customer.features.trips.TripDates
import it.selvitro.customer.features.trips.TripStatusStyle

import java.util.concurrent.CancellationException

/**
 * Colour aliases shared by the photo overlays and the body. Night drives both the readability
 * gradient and the top-right chip fill.
 */
private val Night = BkCustomer.Colors.night
private val ArrowGrey = BkColor.Faint
private val OkGreen = BkColor.Ok
private val AmberIcon = BkColor.Amber
private val AmberInk = BkCustomer.Colors.amberText

// The "Your trip" card: the first trip's photo with its overlays on top, and below it the trip's route or title,
// the contact and the Details button. Nothing renders when there is no trip.
@Composable
fun YourTripCard(
    trips: List<TripSummary>,
    home: HomePayload?,
    onOpenTrip: (TripSummary) -> Unit,
    onSeeAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list returns before anything is emitted, so the section takes no space. Otherwise
    // the first trip is the one every part below describes.
    val featured = trips.firstOrNull() ?: return
    // Read once and passed down, so the photo labels and the body labels are formatted with the
    // same Strings.
    val strings = rememberStrings()
    Column(
        modifier = modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
        // The header's See all action goes to onSeeAll, which is separate from opening the
        // featured trip.
        BkSectionTitle(
            title = stringResource(R.string.explore_your_trip),
            onSeeAll = onSeeAll,
        )
        // One shape is shared by the shadow, clip, background and border, so all four follow the
        // same 18dp corners.
        val cardShape = RoundedCornerShape(18.dp)
        // Modifier order matters here. The shadow comes before the clip so it is not cut away, and
        // clickable comes after the clip so the press indication stays inside the rounded corners.
        // The tag carries the trip id, e.g. id 42 gives "explore.yourTrip.42".
        val cardModifier = Modifier
            .padding(horizontal = BkCustomer.Spacing.page)
            .fillMaxWidth()
            .shadow(10.dp, cardShape, ambientColor = BkColor.Ink.copy(alpha = 0.25f), spotColor = BkColor.Ink.copy(alpha = 0.25f))
            .clip(cardShape)
            .background(BkColor.Card, cardShape)
            .border(1.dp, BkColor.Line, cardShape)
            .clickable(role = Role.Button) { onOpenTrip(featured) }
            .testTag("explore.yourTrip.${featured.id}")
        Column(modifier = cardModifier) {
            // Photo on top, body below.
            YourTripPhoto(featured = featured, trips = trips, home = home, strings = strings)
            // The body's Details pill gets the same callback and the same trip as the card tap, so
            // both open the trip.
            YourTripBody(featured = featured, strings = strings) { onOpenTrip(featured) }
        }
    }
}

// The photo region and its overlays: the status chip top-left, the vertical chip top-right, and the date line plus
// the start time (or the date) in bold white over a readability gradient at the bottom.
@Composable
private fun YourTripPhoto(featured: TripSummary, trips: List<TripSummary>, home: HomePayload?, strings: Strings) {
    // Only used below to add the pick-up label to the date line.
    val isTransfer = featured.vertical == TripSummary.Vertical.TRANSFER
    // Box children paint in order: photo, gradient, then the chips and text. Each later layer sits
    // above the one before it within the fixed 150dp height.
    Box(modifier = Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.TopStart) {
        // HomeA1Model.photo also receives the home payload. A null result selects the tinted
        // placeholder with the trip-type icon.
        val photoUrl = HomeA1Model.photo(featured, home)
        // The empty clearAndSetSemantics block removes the image from accessibility, so only the
        // chips and the text are announced.
        val photoMod = Modifier.fillMaxSize().clearAndSetSemantics { }
        // If the remote load falls back, it shows the vertical's own symbol rather than a generic
        // icon.
        if (photoUrl != null) RemoteImage(url = photoUrl, modifier = photoMod, placeholder = TripVerticals.symbol(featured).vector)
        else Box(modifier = photoMod.background(BkColor.Card2), contentAlignment = Alignment.Center) {
            TripTypeIcon(trip = featured, size = 40.dp, tint = BkColor.Faint)
        }
        // Readability gradient — transparent at 28%, dark at the base.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.28f to Night.copy(alpha = 0f),
                    0.52f to Night.copy(alpha = 0.35f),
                    1.0f to Night.copy(alpha = 0.82f),
                ),
            ),
        )
        // Top-left: the status chip — a tinted icon and label on a light chip.
        TripStatusStyle.pill(featured, trips, strings)?.let { pill ->
            val (iconTint, textTint) = when (pill.tone) {
                // Each tone maps to an icon tint and a text tint; Danger and Neutral use one
                // colour for both. The when is exhaustive, so a new PillTone needs a branch here.
                PillTone.Ok -> OkGreen to BkCustomer.Colors.okInk
                PillTone.Amber -> AmberIcon to AmberInk
                PillTone.Danger -> BkColor.Danger to BkColor.Danger
                PillTone.Neutral -> BkColor.Muted to BkColor.Muted
            }
            // The padding is applied after align, so the chip sits 12dp in from the top-left
            // corner. It is nearly opaque white so the tinted label reads over any photo.
            PhotoChip(modifier = Modifier.align(Alignment.TopStart).padding(12.dp).testTag("explore.yourTrip.status"), fill = Color.White.copy(alpha = 0.94f)) {
                Icon(pill.icon.vector, contentDescription = null, tint = iconTint, modifier = Modifier.size(15.dp))
                Text(text = pill.text, maxLines = 1, style = TextStyle(color = textTint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
            }
        }
        // Top-right: the vertical icon and label.
        PhotoChip(modifier = Modifier.align(Alignment.TopEnd).padding(12.dp), fill = Night.copy(alpha = 0.45f)) {
            TripTypeIcon(trip = featured, size = 15.dp, tint = Color.White)
            Text(text = TripVerticals.label(featured, strings), maxLines = 1, style = TextStyle(color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium))
        }
        // Bottom-left: the date line and the white title.
        val whiteShadow = Shadow(color = Color.Black.copy(alpha = 0.35f), offset = Offset(0f, 1f), blurRadius = 8f)
        // This can be null; listOfNotNull and the null check below both handle that.
        val datePart = TripDates.short(featured, strings.language)
        // A start time that is blank or only spaces counts as absent, e.g. "  " becomes null.
        val namePart = featured.startTime?.trim()?.takeIf { it.isNotEmpty() }
        val pickUpLabel = stringResource(R.string.explore_your_trip_pickup)
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(start = 16.dp, bottom = 12.dp), verticalArrangement = Arrangement.Top) {
            // Only shown with a start time: the date, plus the pick-up label on a transfer.
            val line = if (namePart != null) listOfNotNull(datePart, if (isTransfer) pickUpLabel else null).joinToString(" · ") else ""
            // With a start time on a transfer, this line reads "date · pick-up label" and the big
            // title shows the start time. Without a start time the line is empty and is skipped,
            // and the date moves into the title. So the date never appears twice.
            if (line.isNotEmpty()) {
                Text(text = line, maxLines = 1, style = TextStyle(color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, shadow = whiteShadow))
            }
            // The start time, falling back to the date.
            val titleLine = namePart ?: datePart
            // When both the start time and the date are null, nothing is drawn in the bottom
            // corner.
            if (titleLine != null) Text(text = titleLine, maxLines = 1, style = TextStyle(color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, shadow = whiteShadow, lineHeight = 34.sp))
        }
    }
}

// A badge on the photo: natural width, hugs its content.
@Composable
private fun PhotoChip(modifier: Modifier, fill: Color, content: @Composable RowScope.() -> Unit) {
    // No width is set, so the chip sizes to its content. The 28dp height with CircleShape gives a
    // fully rounded pill, and the 6dp spacing separates the icon from the label.
    Row(
        modifier = modifier.height(28.dp).clip(CircleShape).background(fill, CircleShape).padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

// The card body: the route (or the trip title), a rule, then the contact and the Details button.
@Composable
private fun YourTripBody(featured: TripSummary, strings: Strings, onOpenDetails: () -> Unit) {
    // Controls whether the contact row shows the 24h driver note and the car icon.
    val isTransfer = featured.vertical == TripSummary.Vertical.TRANSFER
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 13.dp, end = 16.dp, bottom = 15.dp), verticalArrangement = Arrangement.Top) {
        val titleStyle = TextStyle(color = BkColor.Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
        // A non-null pair splits into a from part and a to part around an arrow. A null result
        // falls back to the trip title.
        val route = HomeA1Model.route(featured)
        if (route != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) on both ends lets short names keep their natural width.
                // Long names share the row and get ellipsized, so the arrow always stays visible.
                Text(text = route.first, style = titleStyle, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "→", tint = ArrowGrey, modifier = Modifier.size(16.dp))
                Text(text = route.second, style = titleStyle, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            }
        } else {
            // The title may wrap to two lines, where each route end gets only one.
            Text(
                text = TripCardText.title(featured, strings),
                style = titleStyle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A 1dp rule. The padding is applied before the height, so it adds 12dp above and below
        // the line.
        Box(modifier = Modifier.padding(vertical = 12.dp).fillMaxWidth().height(1.dp).background(BkColor.Line))
        Row(horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
            // The contact takes all remaining width, so the Details pill keeps its natural size at
            // the end of the row.
            DriverOrTeamContact(featured = featured, isTransfer = isTransfer, strings = strings, modifier = Modifier.weight(1f))
            YourTripDetailsButton(onClick = onOpenDetails)
        }
    }
}

// Who you meet beside the Details button: the matched driver, else the trip's operator fetched from the trip
// detail, else a generic avatar with the 24h note (transfer) or the vertical label.
@Composable
private fun DriverOrTeamContact(featured: TripSummary, isTransfer: Boolean, strings: Strings, modifier: Modifier = Modifier) {
    // One avatar size shared by the driver, operator and fallback branches.
    val avatar = 38.dp
    val nameStyle = TextStyle(color = BkColor.Ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
    val noteStyle = TextStyle(color = BkColor.Muted, fontSize = 13.5.sp, lineHeight = 17.sp)
    val avatarBrush = Brush.linearGradient(listOf(BkCustomer.Colors.navyLight, BkColor.Ink))

    // This may be null, in which case no fetch is ever made.
    val tripDetailApi = LocalAppGraph.current.tripDetailApi
    // A summary id ending in "#return" is the return leg.
    val legHint = if (featured.id.endsWith("#return")) "return" else null
    // Read once so the producer and the when below agree on whether a driver exists.
    val driver = featured.driver
    // The operator is only fetched while no driver is matched; a failed fetch leaves it null.
    val liveOperator by produceState<TripDetail.TripOperator?>(initialValue = null, featured.ref, legHint, driver == null, tripDetailApi) {
        // With a driver present the value is set to null, so a driver appearing later clears any
        // operator fetched earlier.
        value = if (driver != null || tripDetailApi == null) null
        else try {
            // legHint is "return" for ids ending in "#return" and null otherwise. Only the
            // operator from the detail is kept.
            tripDetailApi.tripDetail(featured.ref, legHint).operator
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the producer stops cleanly when its keys change or it
            // leaves composition, instead of the catch-all turning it into null.
            throw e
        } catch (e: Exception) {
            // Any other failure leaves the generic avatar branch showing.
            null
        }
    }

    // mergeDescendants makes the avatar, name, rating and notes read as a single accessibility
    // node.
    Row(modifier = modifier.semantics(mergeDescendants = true) { }.testTag("explore.yourTrip.person"), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
        // Copied into a local because a delegated property cannot be smart-cast to non-null inside
        // the when.
        val operator = liveOperator
        when {
            // The matched driver: photo or initials, name, rating and vehicle line.
            driver != null -> {
                // With no avatar URL, the initials are derived from the display name. A failed
                // image load shows the Person icon.
                driver.avatarUrl?.let { url ->
                    RemoteImage(url = url, modifier = Modifier.size(avatar).clip(CircleShape), placeholder = Icons.Filled.Person)
                } ?: Initials(AvatarInitials.of(driver.displayName, null), Modifier.size(avatar).clip(CircleShape).background(avatarBrush))
                Column(modifier = Modifier.weight(1f)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(text = driver.displayName, style = nameStyle, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        // The rating is omitted when absent.
                        driver.rating?.let { rating ->
                            Icon(Icons.Filled.Star, contentDescription = null, tint = BkColor.Amber, modifier = Modifier.size(14.dp))
                            // Shown only when a rating exists, as a star followed by the value
                            // formatted by RatingCopy.
                            Text(text = RatingCopy.value(rating), style = TextStyle(color = BkColor.Ink, fontSize = 14.sp))
                        }
                    }
                    // A null vehicle line drops the second row, leaving just the name row.
                    val vehicleLine = TripCardText.vehicleLine(featured.vehicle)
                    if (vehicleLine != null) Text(text = vehicleLine, style = noteStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The trip's operator: its initials (or ones derived from its name) and name.
            operator != null -> {
                // Initials that are blank, e.g. " ", count as missing, so they are derived from
                // the operator name instead.
                Initials(operator.initials?.takeIf { it.isNotBlank() } ?: AvatarInitials.of(operator.name, null), Modifier.size(avatar).clip(CircleShape).background(avatarBrush))
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = operator.name, style = nameStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Only transfers add the 24h driver note under the operator name.
                    if (isTransfer) Text(text = stringResource(R.string.explore_your_trip_driver_24h), style = noteStyle, maxLines = 2)
                }
            }
            // No driver and no operator yet.
            else -> {
                // Transfers show a car icon; other verticals show their own trip-type icon.
                Box(modifier = Modifier.size(avatar).clip(CircleShape).background(avatarBrush), contentAlignment = Alignment.Center) {
                    if (isTransfer) Icon(Icons.Filled.DirectionsCar, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    else TripTypeIcon(trip = featured, size = 18.dp, tint = Color.White)
                }
                // Transfers show the 24h driver note; other verticals show their vertical label as
                // the only text.
                val label = if (isTransfer) stringResource(R.string.explore_your_trip_driver_24h) else TripVerticals.label(featured, strings)
                Text(text = label, style = noteStyle, maxLines = 2, modifier = Modifier.weight(1f))
            }
        }
    }
}

// The gradient "Details →" pill; it opens the trip on its own as well.
@Composable
private fun YourTripDetailsButton(onClick: () -> Unit) {
    // The pill's own clickable takes taps inside it before the card's clickable does. Both end in
    // the same onOpenTrip call.
    Row(
        modifier = Modifier
            .height(38.dp)
            .shadow(6.dp, CircleShape, spotColor = BkColor.Azure.copy(alpha = 0.4f))
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(BkCustomer.Colors.azureLight, BkColor.Azure)), CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 16.dp, end = 12.dp)
            .testTag("explore.yourTrip.details"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Fixed white label on the azure gradient, kept to one line.
        Text(text = stringResource(R.string.explore_your_trip_details), maxLines = 1, style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
        // Decorative arrow with no content description, since the label already names the action.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
    }
}

/** The driver/operator initials disc: white text centred on whatever brush/shape the caller paints. */
@Composable
private fun Initials(text: String, modifier: Modifier) {
    // The box has no size of its own. Without the caller's size, clip and background it would just
    // wrap the text.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(text = text, style = TextStyle(color = Color.White, fontSize = fixedSp(13.5f), fontWeight = FontWeight.Bold))
    }
}
