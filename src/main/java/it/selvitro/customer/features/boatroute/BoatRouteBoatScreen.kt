/*
 * Shows one boat offered on a boat route, identified by departure, destination and boat. The
 * screen gets a view model keyed by those three values and asks it to load whenever the app locale
 * changes. It then shows a spinner, an error screen with retry, or the loaded page with a request
 * bar. Tapping the bar asks the model to prepare a request, and the model's callback opens an
 * availability sheet. Continuing from that sheet builds a booking intent, saves it to preferences
 * and shows it in an intent sheet. PageContent lays out the loaded page, and LinkRow is the
 * tappable row it ends with.
 */
package it.selvitro.customer.features.boatroute

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.api.BoatRouteBoatPayload
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.customerJson
import it.selvitro.customer.app.BoatRouteBoatRoute
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.booking.BookingIntent
import it.selvitro.customer.features.booking.BookingIntentSheet
import it.selvitro.customer.features.booking.BookingIntentStore
import it.selvitro.customer.features.booking.BookingIntents
import it.selvitro.customer.features.product.BoatAvailabilitySheet
import it.selvitro.customer.features.product.BoatFactsRow
import it.selvitro.customer.features.product.BoatPresentation
import it.selvitro.customer.features.product.BookNowBar
import it.selvitro.customer.features.product.ProductCancellationPanel
import it.selvitro.customer.features.product.ProductChecklist
import it.selvitro.customer.features.product.ProductDescriptionPanel
import it.selvitro.customer.features.product.ProductHero
import it.selvitro.customer.features.product.ProductPanel
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState

import java.time.Instant

/**
 * Caps the content column's width; the surrounding Box centres it at the top, so wide screens get
 * margins instead of stretched text.
 */
private val ReadingWidth = 680.dp

@Composable
fun BoatRouteBoatScreen(route: BoatRouteBoatRoute, onRoute: (Any) -> Unit, onBack: () -> Unit) {
    val graph = LocalAppGraph.current
    val language = graph.appState.locale
    // The key joins all three route values, so a different departure, destination or boat gets its
    // own model rather than reusing one from the same owner. The two API suppliers hand graph.api
    // over as the loading interfaces the model needs, and createSavedStateHandle gives the model a
    // SavedStateHandle built from the creation extras.
    val model = viewModel<BoatRouteBoatViewModel>(
        key = "boatRouteBoat.${route.departure}/${route.destination}/${route.boat}",
        initializer = {
            BoatRouteBoatViewModel(
                { graph.api },
                { graph.api },
                route.departure,
                route.destination,
                route.boat,
                createSavedStateHandle(),
            )
        },
    )
    // Runs on first composition and again each time the locale changes, so the content follows the
    // language; only the retry path below passes force = true.
    LaunchedEffect(language) { model.load(language) }
    StatusBarIcons(dark = false)
    val strings = rememberStrings()
    val opener = rememberLinkOpener()
    val shareLabel = stringResource(R.string.common_share)
    // Saveable, so an open availability sheet reopens after configuration change or recreation.
    var availabilityOpen by rememberSaveable { mutableStateOf(false) }
    // The booking intent is kept as JSON so it survives recreation.
    var serializedIntent by rememberSaveable { mutableStateOf<String?>(null) }

    // Read once into a local, so the when below can smart-cast it to Failed or Loaded.
    val state = model.state
    Box(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.boatRouteBoat"),
    ) {
        Column(Modifier.fillMaxSize()) {
            // Until the state is Loaded, the bar has an empty title and no share button; once
            // loaded, the share action shares the boat's web URL.
            BkSubScreenBar(
                title = (state as? LoadState.Loaded)?.value?.let { BoatRoutePresentation.title(it.page, strings) }.orEmpty(),
                onBack = onBack,
            ) {
                (state as? LoadState.Loaded)?.value?.let { payload ->
                    Box(
                        Modifier
                            .size(BkCustomer.Size.minTouch)
                            .clickable(role = Role.Button) { opener.share(payload.boat.webUrl, shareLabel) }
                            .semantics { contentDescription = shareLabel }
                            .testTag("boatRoute.share"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.IosShare, null, Modifier.size(22.dp), tint = BkColor.ink)
                    }
                }
            }
            // Failed and Loaded are handled explicitly; every other state, including loading,
            // falls to the spinner. The error and content areas take weight 1f, so the bar stays
            // at the top and the book bar at the bottom.
            when (state) {
                is LoadState.Failed -> ErrorStateScreen(
                    error = state.error,
                    modifier = Modifier.weight(1f),
                    onRetry = { model.load(language, force = true) },
                )
                is LoadState.Loaded -> {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                        // The boat link navigates to the generic product route using the boat
                        // kind's wire value, the boat slug and the port the model derives from the
                        // page.
                        PageContent(
                            payload = state.value,
                            selectedKey = model.selectedDuration?.key,
                            onSelect = model::selectDuration,
                            onOtherBoats = onBack,
                            onViewBoat = { onRoute(ProductRoute(ProductKind.BOAT.wire, state.value.boat.slug, departure = model.port(state.value.page))) },
                        )
                    }
                    // Disabled while the model is preparing, so a second tap cannot start a
                    // parallel prepareRequest. The availability sheet opens only when
                    // prepareRequest invokes its callback.
                    BookNowBar(
                        leading = BoatRoutePresentation.barLeading(model.selectedDuration, strings),
                        title = strings.get(R.string.boat_route_request),
                        enabled = !model.preparing,
                        onClick = { model.prepareRequest { availabilityOpen = true } },
                        tag = "boatRoute.request",
                    )
                }
                else -> {
                    val loadingLabel = stringResource(R.string.common_loading)
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            color = BkColor.azure,
                            modifier = Modifier.semantics { contentDescription = loadingLabel },
                        )
                    }
                }
            }
        }
        // Data stays null unless the model reports a failed request; dismissal goes back to the
        // model. The 120.dp bottom padding keeps the toast above the book bar, and the polite live
        // region announces it without interrupting.
        BkToast(
            data = if (model.requestFailed) BkToastData(strings.get(R.string.boat_route_request_error), BkChipTone.Amber) else null,
            onDismiss = model::consumeRequestFailure,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 120.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
    }

    val booking = model.booking
    // Both conditions are needed: if booking becomes null while the flag is true, the sheet
    // disappears but the flag stays set until the sheet is dismissed.
    if (availabilityOpen && booking != null) {
        // Change and dismiss only close the sheet. Continue builds an intent stamped with the
        // current instant, persists it through BookingIntentStore, and stores its JSON so the
        // intent sheet below appears.
        BoatAvailabilitySheet(
            model = booking,
            onDismiss = { availabilityOpen = false },
            onChange = { availabilityOpen = false },
            onContinue = {
                availabilityOpen = false
                val intent = BookingIntents.boat(booking, Instant.now())
                BookingIntentStore(graph.prefs).save(intent)
                serializedIntent = customerJson.encodeToString(BookingIntent.serializer(), intent)
            },
        )
    }
    // The JSON is decoded back into an intent on every recomposition. If decoding throws,
    // getOrNull yields null, no sheet is shown, and serializedIntent stays set. The operator name
    // comes from the booking's card first, then its operator info, and is null when there is no
    // booking.
    serializedIntent
        ?.let { runCatching { customerJson.decodeFromString(BookingIntent.serializer(), it) }.getOrNull() }
        ?.let { BookingIntentSheet(intent = it, operatorName = booking?.detail?.card?.operatorName ?: booking?.detail?.operatorInfo?.name, onDismiss = { serializedIntent = null }) }
}

/**
 * Lays out the loaded page inside a scrolling column of limited width: hero photos, then name,
 * operator and route lines. A duration picker follows only when the boat has durations, then the
 * facts row, itinerary, included items, cancellation and description panels. Two link rows end the
 * page. The selected key and all callbacks come from the caller, so this composable holds no state
 * apart from its scroll position.
 */
@Composable
private fun PageContent(
    payload: BoatRouteBoatPayload,
    selectedKey: String?,
    onSelect: (String) -> Unit,
    onOtherBoats: () -> Unit,
    onViewBoat: () -> Unit,
) {
    val strings = rememberStrings()
    Column(
        Modifier
            .widthIn(max = ReadingWidth)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(top = 4.dp, bottom = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Padding comes before clip, so the rounded corners are cut on the inset photo area rather
        // than on the full-width box.
        ProductHero(payload.boat.photoUrls, Modifier.padding(horizontal = BkCustomer.Spacing.page).clip(RoundedCornerShape(BkCustomer.Radius.card)))
        // mergeDescendants makes accessibility services read name, operator and route as one node,
        // while the name keeps its heading role.
        Column(Modifier.padding(horizontal = BkCustomer.Spacing.page).semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(payload.boat.name, style = TextStyle(color = BkColor.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold), modifier = Modifier.semantics { heading() })
            Text(payload.boat.operatorName, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium))
            // Joins the route title and subtitle with a middle dot on one line.
            Text(BoatRoutePresentation.title(payload.page, strings) + " · " + BoatRoutePresentation.subtitle(payload.page, strings), style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
        }
        if (payload.boat.durations.isNotEmpty()) {
            Column(Modifier.padding(horizontal = BkCustomer.Spacing.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(strings.get(R.string.boat_route_durations), style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold), modifier = Modifier.semantics { heading() })
                RouteDurationPicker(payload.boat.durations, selectedKey, onSelect)
            }
        }
        BoatFactsRow(BoatRoutePresentation.facts(payload.boat, strings))
        Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m)) {
            // clean returning null leaves out the itinerary panel entirely; the description below
            // follows the same rule.
            BoatPresentation.clean(payload.boat.itinerary)?.let { itinerary ->
                ProductPanel(Modifier.testTag("boatRoute.itinerary"), strings.get(R.string.boats_detail_itinerary)) {
                    Text(itinerary, style = TextStyle(color = BkColor.muted, fontSize = 15.sp, lineHeight = 21.sp))
                }
            }
            if (payload.boat.includedItems.isNotEmpty()) {
                ProductChecklist(strings.get(R.string.boats_detail_included), payload.boat.includedItems)
            }
            // Always shown, unlike the optional panels around it, and always uses the ok colour.
            ProductCancellationPanel(BoatRoutePresentation.cancellationText(payload.boat.cancellation, strings), BkColor.ok)
            BoatPresentation.clean(payload.boat.description)?.let { ProductDescriptionPanel(it) }
        }
        Column {
            // "Other boats" reuses the screen's back action rather than navigating forward.
            LinkRow(strings.get(R.string.boat_route_other_boats), "boatRoute.otherBoats", onOtherBoats)
            LinkRow(strings.get(R.string.boat_route_view_boat), "boatRoute.viewBoat", onViewBoat)
        }
    }
}

@Composable
internal fun LinkRow(text: String, tag: String, onClick: () -> Unit) {
    // clickable comes before padding, so the ripple and touch area span the full width. The
    // minimum height keeps the row at least a touch target tall.
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = BkCustomer.Size.minTouch)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = BkCustomer.Spacing.page)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), style = TextStyle(color = BkColor.azure2, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
        // The icon has no content description because the text already labels the row; the
        // auto-mirrored arrow flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(22.dp), tint = BkColor.azure2)
    }
}
