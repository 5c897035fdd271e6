/*
 * The departure views shared by the explore, search and tours screens: the band naming the chosen
 * departure, the band asking for one, the card offering "use my location" or a manual choice, and
 * the sheet that lists the served places. The locator behind them is remembered per screen and
 * wired to the system location-permission dialog.
 */
package it.selvitro.customer.features.nearby

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.PlaceRef
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.app.Departure
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.IconButtonLook
import java.util.concurrent.CancellationException

/**
 * A [NearbyLocator] for this screen, wired to the coarse-location permission: the dialog's answer
 * goes to [NearbyLocator.onPermission].
 */
@Composable
fun rememberNearbyLocator(): NearbyLocator {
    // The graph is also a key of the remembered locator below, so a different graph yields a new
    // locator.
    val graph = LocalAppGraph.current
    val context = LocalContext.current
    // This scope is handed to the locator and is cancelled when this call leaves the composition,
    // so work the locator starts in it cannot outlive the screen.
    val scope = rememberCoroutineScope()
    // The launcher is created before the locator, so the locator's ask reaches it through this
    // holder and the launcher's callback reaches the locator the same way.
    val holder = remember { arrayOfNulls<NearbyLocator>(1) }
    // The dialog's answer goes to whichever locator the holder has when the answer arrives.
    // Because the remember below replaces the holder's entry each time it builds a locator, the
    // newest locator gets the answer.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        holder[0]?.onPermission(granted)
    }
    // Keyed on graph and scope: a change in either builds a fresh locator, and the also step puts
    // it in the holder. The hasPermission lambda checks the permission on every call, so a grant
    // made outside the app is seen. The ask lambda only launches the dialog, and its answer
    // arrives later through the launcher callback above.
    return remember(graph, scope) {
        // The locator takes its collaborators as lambdas rather than the context or launcher
        // directly. Its permission reads and requests therefore go through the Compose-remembered
        // launcher above.
        NearbyLocator(
            graph = graph,
            scope = scope,
            hasPermission = {
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            },
            ask = { launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION) },
        ).also { holder[0] = it }
    }
}

/**
 * Band naming the departure: "[label] [name]" and a change action. The [tone] is green when the
 * departure is near the customer, neutral otherwise.
 */
@Composable
internal fun DepartureBand(
    label: String,
    name: String,
    tone: BandTone,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each tone maps to a background and an ink colour. The ink tints the pin icon and the
    // departure text, while the change action keeps its own azure colour in both tones.
    val (bg, fg) = when (tone) {
        BandTone.GREEN -> BkColor.okBg to BkCustomer.Colors.okInk
        BandTone.NEUTRAL -> BkColor.card2 to BkColor.ink
    }
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // The outer page padding comes before the background and the click handler, so both the tint
    // and the touch area are inset from the screen edges. The 44 dp minimum height is measured
    // before the inner padding, so the band's total height is at least 44 dp.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .background(bg, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("departure.band"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with no content description, so screen readers announce only the
        // texts.
        Icon(Icons.Outlined.Place, contentDescription = null, tint = fg, modifier = Modifier.size(18.dp))
        // With weight 1 the text takes the width left over and wraps to at most two lines, so a
        // long name never pushes the change action off the band.
        Text(
            "$label $name",
            modifier = Modifier.weight(1f),
            maxLines = 2,
            style = TextStyle(color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
        // The change label is plain text, and the whole row is the click target.
        Text(
            stringResource(R.string.nearby_change),
            style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Band shown while no departure is chosen: asks where the customer leaves from. */
@Composable
fun DepartureAskBand(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // This uses the same inset, minimum height and inner padding as DepartureBand, so the two
    // bands line up when one replaces the other.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .background(BkColor.glow, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("departure.ask"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The location icon uses the action colour, unlike the ink-tinted pin of the
        // chosen-departure band.
        Icon(Icons.Outlined.MyLocation, contentDescription = null, tint = BkColor.azure2, modifier = Modifier.size(18.dp))
        Text(
            stringResource(R.string.nearby_where_title),
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
        Text(
            stringResource(R.string.nearby_choose),
            style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** The locate status as a line of text, or null while idle. */
@Composable
private fun statusText(status: LocateStatus): String? = when (status) {
    // IDLE maps to null so callers can skip the status line entirely.
    LocateStatus.IDLE -> null
    LocateStatus.LOCATING -> stringResource(R.string.nearby_locating)
    LocateStatus.DENIED -> stringResource(R.string.nearby_denied)
    LocateStatus.FAR -> stringResource(R.string.nearby_far)
    LocateStatus.FAILED -> stringResource(R.string.nearby_failed)
}

/**
 * Card shown while no departure is chosen: "use my location" runs the locator, the link opens the
 * manual choice. The locator's progress or failure shows under the title.
 */
@Composable
fun DepartureWhereCard(
    locator: NearbyLocator,
    onPickManually: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // The status is read once per composition, so the status line, its colour and the button's
    // enabled state all reflect the same value.
    val status = locator.status
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(16.dp)
            .testTag("departure.where"),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
        Text(
            stringResource(R.string.nearby_where_title),
            style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold),
        )
        // The line appears for every status but IDLE, because only IDLE yields null.
        statusText(status)?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A spinner shows only while locating. DENIED, FAR and FAILED show their text in
                // amber without one.
                if (status == LocateStatus.LOCATING) CircularProgressIndicator(Modifier.size(16.dp), color = BkColor.azure, strokeWidth = 2.dp)
                Text(
                    it,
                    style = TextStyle(
                        color = if (status == LocateStatus.LOCATING) BkColor.muted else BkCustomer.Colors.amberText,
                        fontSize = 14.sp,
                    ),
                )
            }
        }
        // The button is disabled while LOCATING, so the card cannot start a second locate run. Its
        // click comes from DepartureSheetUseMyLocation, the same builder the sheet's first row
        // uses.
        BkIconButton(
            text = stringResource(R.string.nearby_use_location),
            look = IconButtonLook.Primary,
            onClick = DepartureSheetUseMyLocation(locator),
            modifier = Modifier.testTag("departure.useLocation"),
            enabled = status != LocateStatus.LOCATING,
        ) { Icon(Icons.Outlined.MyLocation, contentDescription = null, modifier = Modifier.size(18.dp)) }
        // A text link rather than a button; what manual choice means is up to the caller's
        // callback.
        Text(
            stringResource(R.string.nearby_choose),
            modifier = Modifier
                .clickable(role = Role.Button, onClick = onPickManually)
                .padding(vertical = 6.dp)
                .testTag("departure.pickManually"),
            style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Loading state of the departure catalogue. */
private sealed interface Places {
    /**
     * Loading is the initial state and shows a spinner row.
     */
    data object Loading : Places
    /**
     * Set when fetching the catalogue throws anything but cancellation, and shown as a single
     * message row.
     */
    data object Failed : Places
    /**
     * Holds the full catalogue. Filtering is done from it on each composition, so typing needs no
     * refetch.
     */
    data class Loaded(val all: List<TransferLocation>) : Places
}

/**
 * Sheet to choose the departure: "use my location" first, then a search over the served places
 * (the curated main places while the query is empty). Choosing a place, or a successful fix,
 * closes the sheet.
 */
@Composable
fun DepartureSheet(locator: NearbyLocator, onDismiss: () -> Unit) {
    val graph = LocalAppGraph.current
    // Plain remember, not saveable, so the catalogue is fetched again whenever the sheet re-enters
    // composition, while the query below survives configuration changes.
    var places by remember { mutableStateOf<Places>(Places.Loading) }
    var query by rememberSaveable { mutableStateOf("") }
    // The Unit key runs the fetch once per time the sheet enters composition.
    LaunchedEffect(Unit) {
        places = try {
            Places.Loaded(graph.api.departurePlaces())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error leaves the sheet in Failed, and this sheet never fetches again.
            Places.Failed
        }
    }
    // A departure set while the sheet is open (by the locator or a row) closes it.
    val initial = remember { graph.departure.current }
    // initial is captured on the first composition, and current is read on every one. The effect
    // reruns only when current changes. For example, when the sheet opens with no departure,
    // initial is null; a successful fix then sets current, which is non-null and differs, so
    // onDismiss runs. If a choice leaves current equal to initial, nothing closes.
    val current = graph.departure.current
    LaunchedEffect(current) {
        if (current != null && current != initial) onDismiss()
    }
    // Remembered per graph so each row's remembered click keeps a stable key. A manual choice
    // builds a PlaceRef from the location's slug and name and marks the origin MANUAL.
    val choose: (TransferLocation) -> Unit = remember(graph) {
        { location -> graph.departure.choose(PlaceRef(location.slug, location.name), Departure.Origin.MANUAL) }
    }
    // skipPartiallyExpanded opens the sheet at full height. Swipe or outside-tap dismissal goes
    // straight to the caller's onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = BkColor.card,
    ) {
        LazyColumn(Modifier.fillMaxWidth().testTag("departure.sheet")) {
            // The fixed items use string keys, and the place rows use slugs.
            item(key = "locate") {
                // The locate status doubles as this row's second line. The row counts as selected
                // when the current departure came from GPS.
                val status = statusText(locator.status)
                SheetRow(
                    icon = {
                        if (locator.status == LocateStatus.LOCATING) CircularProgressIndicator(Modifier.size(22.dp), color = BkColor.azure, strokeWidth = 2.dp)
                        else Icon(Icons.Outlined.MyLocation, contentDescription = null, modifier = Modifier.size(22.dp), tint = BkColor.azure)
                    },
                    name = stringResource(R.string.nearby_use_location),
                    region = status,
                    selected = current?.origin == Departure.Origin.GPS,
                    tag = "departure.useLocation",
                    onClick = DepartureSheetUseMyLocation(locator),
                )
            }
            // The placeholder is drawn underneath the field inside the same Box and only while the
            // query is empty. The semantics label gives the field the placeholder as its
            // accessible name.
            item(key = "search") {
                val shape = RoundedCornerShape(12.dp)
                val placeholder = stringResource(R.string.nearby_search)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = BkCustomer.Spacing.l, vertical = 8.dp)
                        .background(BkColor.card2, shape)
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Search, contentDescription = null, tint = BkColor.muted, modifier = Modifier.size(20.dp))
                    Box(Modifier.weight(1f)) {
                        if (query.isEmpty()) Text(placeholder, style = TextStyle(color = BkColor.faint, fontSize = 16.sp))
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            textStyle = TextStyle(color = BkColor.ink, fontSize = 16.sp),
                            cursorBrush = SolidColor(BkColor.azure),
                            modifier = Modifier.fillMaxWidth().testTag("departure.search").semantics { contentDescription = placeholder },
                        )
                    }
                }
            }
            // Binding places to p lets the Loaded branch smart-cast and read p.all.
            when (val p = places) {
                Places.Loading -> item(key = "loading") {
                    Box(Modifier.fillMaxWidth().padding(BkCustomer.Spacing.xl), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BkColor.azure)
                    }
                }
                Places.Failed -> item(key = "failed") {
                    Text(
                        stringResource(R.string.nearby_failed),
                        modifier = Modifier.fillMaxWidth().padding(BkCustomer.Spacing.xl),
                        style = TextStyle(color = BkColor.muted, fontSize = 15.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center),
                    )
                }
                is Places.Loaded -> {
                    // The rows come from NearbyLogic.rows over the full list and the raw query,
                    // and they are recomputed on every recomposition of the list.
                    val rows = NearbyLogic.rows(p.all, query)
                    // The heading uses isBlank, while rows receives the query unchanged, so a
                    // query of only spaces still shows the heading.
                    if (query.isBlank()) {
                        item(key = "main") {
                            Text(
                                stringResource(R.string.nearby_main_places),
                                modifier = Modifier.padding(horizontal = BkCustomer.Spacing.l).padding(top = 16.dp, bottom = 4.dp),
                                style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                    // Rows are keyed by slug, so slugs must be unique within rows, because
                    // LazyColumn rejects duplicate keys.
                    items(rows, key = { it.slug }) { item ->
                        val onClick = remember(choose, item) { DepartureSheetChooseLocation(choose, item) }
                        // A blank or missing region becomes null, which hides the second line. The
                        // check goes to the row whose slug matches the current departure's.
                        SheetRow(
                            icon = { Icon(Icons.Outlined.Place, contentDescription = null, modifier = Modifier.size(22.dp), tint = BkColor.muted) },
                            name = item.name,
                            region = item.region?.takeIf { it.isNotBlank() },
                            selected = item.slug == current?.slug,
                            tag = "departure.place." + item.slug,
                            onClick = onClick,
                        )
                        // The separator starts at the same inset as the row content, so it lines
                        // up with the text rather than the screen edge.
                        BkSeparator(Modifier.padding(start = BkCustomer.Spacing.l))
                    }
                }
            }
            // The trailing item adds bottom space after the last row.
            item(key = "inset") { Box(Modifier.padding(bottom = BkCustomer.Spacing.xl)) }
        }
    }
}

/** One row of the sheet: [icon], [name] over an optional [region], and a check when [selected]. */
@Composable
internal fun SheetRow(
    icon: @Composable () -> Unit,
    name: String,
    region: String?,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // The selected semantics let accessibility services report the chosen row. The 56 dp minimum
    // height holds rows with and without a region line to the same floor.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected }
            .defaultMinSize(minHeight = 56.dp)
            .padding(horizontal = BkCustomer.Spacing.l, vertical = 10.dp)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Column(Modifier.weight(1f)) {
            // A bold name repeats the selection that the check icon marks.
            Text(name, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium))
            if (region != null) Text(region, style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
        }
        // The check is drawn only for the selected row, so other rows leave that end empty.
        if (selected) Icon(Icons.Outlined.Check, contentDescription = null, tint = BkColor.azure, modifier = Modifier.size(20.dp))
    }
}
