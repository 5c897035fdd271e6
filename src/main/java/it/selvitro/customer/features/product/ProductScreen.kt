/*
 * Shows one catalogue product, identified by the kind and slug of its ProductRoute. The screen gets
 * a view model keyed by those two values and asks it to load whenever the app locale changes. It
 * then shows a spinner, an error screen with retry, or the loaded page: the hero photos, the body
 * for the product's kind and a booking bar. The bar opens what the kind books through: the boat
 * sheet, the availability calendar, the tour request flow or the rental checkout. Choices that end
 * in a booking intent save it to preferences and show it in the intent sheet. A tour's transport
 * card and departure list write back into the view model, which re-quotes the coach.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.customerJson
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
import it.selvitro.customer.features.booking.RentalRequestModel
import it.selvitro.customer.features.booking.RentalRequestSheet
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState

import java.util.concurrent.CancellationException

/**
 * The product detail screen for every catalogue kind: tour, stay, scooter, service and boat.
 */
@Composable
fun ProductScreen(route: ProductRoute, onBack: () -> Unit) {
    val graph = LocalAppGraph.current
    val language = graph.appState.locale
    // Routes carry the kind's wire value, which every builder takes from ProductKind.
    val kind = ProductKind.entries.first { it.wire == route.kind }
    // One model per kind and slug; createSavedStateHandle keeps the choices made on the page, and
    // the route's departure reaches the boat load.
    val model = viewModel<ProductViewModel>(
        key = "product.${route.kind}/${route.slug}",
        initializer = { ProductViewModel(graph, kind, route.slug, createSavedStateHandle(), route.departure) },
    )
    // Runs on first composition and again each time the locale changes; only retry forces.
    LaunchedEffect(language) { model.load(language) }
    // The coach quote is keyed in the model by these inputs; each change restarts the effect, and
    // an unchanged key returns at once.
    LaunchedEffect(
        language, model.transportFrom, model.transportGuests, model.tourRequest?.date, model.tourRequest?.time,
        model.transportOperator, model.transportRefresh, graph.departure.current?.slug,
    ) { model.loadTransport(language) }
    StatusBarIcons(dark = false)
    val strings = rememberStrings()
    val opener = rememberLinkOpener()
    val shareLabel = stringResource(R.string.common_share)
    // The deposit flow behind the tour and rental payments.
    val payments = remember(graph, strings) { graph.depositFlow(strings) }
    // Delivery choice of a scooter, filled with the zones the catalogue offers for it.
    val delivery = remember(model) { RentalDeliveryState() }

    // Saveable, so an open calendar sheet reopens after a configuration change.
    var availabilityOpen by rememberSaveable { mutableStateOf(false) }
    var boatOpen by rememberSaveable { mutableStateOf(false) }
    // Set once the route's openAvailability has been honoured, so it opens only on the first load.
    var autoOpened by rememberSaveable { mutableStateOf(false) }
    // The booking intent is kept as JSON so it survives recreation.
    var serializedIntent by rememberSaveable { mutableStateOf<String?>(null) }
    var rental by remember { mutableStateOf<RentalRequestModel?>(null) }

    // Saves the intent through BookingIntentStore and shows it in the intent sheet below.
    fun showIntent(intent: BookingIntent) {
        BookingIntentStore(graph.prefs).save(intent)
        serializedIntent = customerJson.encodeToString(BookingIntent.serializer(), intent)
    }

    // The booking bar's action, by kind: boats open their sheet, tours on the short route open the
    // request flow, stays and other tours the calendar, a rental its checkout once the delivery
    // address is there, and the rest hand off a booking intent at once.
    fun book(detail: ProductDetail) {
        when {
            detail.card.kind == ProductKind.BOAT -> boatOpen = model.boatBooking != null
            detail.card.kind == ProductKind.TOUR && model.usesShortRequest(detail) -> model.openTourRequest(detail, strings)
            model.availability != null -> availabilityOpen = true
            detail.card.kind == ProductKind.SCOOTER && detail.rental != null ->
                if (delivery.needsAddress) {
                    delivery.showAddressError = true
                } else {
                    rental = RentalRequestModel(detail.card.id, detail.card.slug, detail.card.title, delivery.choice, strings)
                }
            else -> showIntent(BookingIntents.product(detail, null, null, delivery = delivery.choice))
        }
    }

    val state = model.state
    val detail = (state as? LoadState.Loaded)?.value

    // Delivery zones are asked once per product; a failure leaves pickup as the only mode.
    LaunchedEffect(detail?.card?.id) {
        val id = detail?.card?.id?.takeIf { kind == ProductKind.SCOOTER } ?: return@LaunchedEffect
        delivery.options = try {
            graph.api.rentalDeliveryOptions(id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }
    // openAvailability opens the booking step as soon as the product is there.
    LaunchedEffect(detail != null) {
        if (detail != null && route.openAvailability && !autoOpened && ProductPresentation.hasAvailabilitySheet(detail)) {
            autoOpened = true
            book(detail)
        }
    }

    // The coach card, for the page and for the request flow's choose step. Null without a quote.
    val transportCard: (@Composable (Boolean) -> Unit)? = model.transport?.let { transport ->
        { pagePadding ->
            VisitTransportCard(
                transport = transport,
                on = model.transportOn,
                durationLabel = detail?.durationLabel,
                onToggle = model::toggleTransport,
                onChange = { model.departuresShown = true },
                onOperator = model::chooseTransportOperator,
                pagePadding = pagePadding,
            )
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.product"),
    ) {
        Column(Modifier.fillMaxSize()) {
            // Until the state is Loaded, the bar has an empty title and no share button.
            BkSubScreenBar(title = detail?.card?.title.orEmpty(), onBack = onBack) {
                detail?.let { loaded ->
                    Box(
                        Modifier
                            .size(BkCustomer.Size.minTouch)
                            .clickable(role = Role.Button) { opener.share(loaded.webUrl, shareLabel) }
                            .semantics { contentDescription = shareLabel }
                            .testTag("product.share"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.IosShare, null, Modifier.size(22.dp), tint = BkColor.ink)
                    }
                }
            }
            when (state) {
                is LoadState.Failed -> ErrorStateScreen(
                    error = state.error,
                    modifier = Modifier.weight(1f),
                    onRetry = { model.load(language, force = true) },
                )
                is LoadState.Loaded -> {
                    val loaded = state.value
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        ProductBody(loaded, model, delivery) { transportCard?.invoke(true) }
                    }
                    ProductBar(loaded, model) { book(loaded) }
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

        // The request flow covers the page while its model is open.
        val request = model.tourRequest
        if (detail != null && request != null) {
            TourBookingFlow(
                model = request,
                sendScope = model.sendScope,
                launcher = payments,
                onDismiss = model::closeTourRequest,
                operators = model.tourOperators,
                onOperator = { model.switchTourOperator(it, detail, strings) },
                onNccProvider = { model.switchNccProvider(it, detail, strings) },
                transportCard = transportCard?.let { card -> @Composable { card(false) } },
            )
        }
    }

    val boat = model.boatBooking
    if (boatOpen && boat != null) {
        // Change closes the sheet so an option can be picked on the page; continue turns the
        // booking into an intent.
        BoatAvailabilitySheet(
            model = boat,
            onDismiss = { boatOpen = false },
            onChange = { boatOpen = false },
            onContinue = {
                boatOpen = false
                showIntent(BookingIntents.boat(boat))
            },
        )
    }
    val availability = model.availability
    if (availabilityOpen && detail != null && availability != null) {
        AvailabilitySheet(
            detail = detail,
            model = availability,
            inAppCheckout = graph.appState.config?.flags?.inAppCheckout == true,
            onDismiss = { availabilityOpen = false },
            onContinue = { selection, total ->
                availabilityOpen = false
                showIntent(BookingIntents.product(detail, selection, total))
            },
        )
    }
    val departures = model.transport?.departures.orEmpty()
    if (model.departuresShown && departures.isNotEmpty()) {
        VisitDeparturesSheet(
            departures = departures,
            selected = model.transport?.from?.slug ?: model.transportFrom,
            onPick = model::chooseDeparture,
            onDismiss = { model.departuresShown = false },
        )
    }
    rental?.let { checkout ->
        RentalRequestSheet(checkout, model.sendScope, onDismiss = { rental = null }, launcher = payments)
    }
    // The JSON is decoded back into an intent on every recomposition; an undecodable one shows no
    // sheet.
    serializedIntent
        ?.let { runCatching { customerJson.decodeFromString(BookingIntent.serializer(), it) }.getOrNull() }
        ?.let {
            BookingIntentSheet(
                intent = it,
                operatorName = detail?.card?.operatorName ?: detail?.operatorInfo?.name,
                onDismiss = { serializedIntent = null },
            )
        }
}

/**
 * The scrolling page: the hero photos, then the body of the product's kind. The tour body gets the
 * operator, coach and experience choices of the view model, and [transportCard] under its price.
 */
@Composable
private fun ProductBody(
    detail: ProductDetail,
    model: ProductViewModel,
    delivery: RentalDeliveryState,
    transportCard: @Composable () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(top = 4.dp, bottom = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The card image stands in when the gallery is empty.
        ProductHero(
            detail.gallery.ifEmpty { listOfNotNull(detail.card.imageUrl) },
            Modifier.padding(horizontal = BkCustomer.Spacing.page).clip(RoundedCornerShape(BkCustomer.Radius.card)),
        )
        when (detail.card.kind) {
            ProductKind.BOAT -> BoatDetailContent(
                detail = detail,
                selectedOptionId = model.selectedBoatOptionId,
                routesExpanded = model.routesExpanded,
                onSelect = model::selectBoatOption,
                onShowAll = model::expandRoutes,
            )
            ProductKind.TOUR -> TourDetailContent(
                detail = detail,
                operators = model.tourOperators,
                selectedOfferId = model.selectedOfferId,
                onSelectOperator = model::selectOperator,
                ncc = model.tourNcc,
                nccChoice = model.nccChoice,
                onDeparture = model::selectNccDeparture,
                onNccProvider = model::selectNccProvider,
                transportCard = transportCard,
                experience = model.experienceChoice,
            )
            ProductKind.STAY -> StayDetailContent(detail)
            ProductKind.SCOOTER -> ScooterDetailContent(detail, delivery)
            ProductKind.SERVICE -> ServiceDetailContent(detail)
        }
    }
}

/**
 * The booking bar. A tour with the coach switched on and fully quoted shows the grand total and
 * the deposit; every other product shows BookNowBar with the leading block of its kind.
 */
@Composable
private fun ProductBar(detail: ProductDetail, model: ProductViewModel, onBook: () -> Unit) {
    val strings = rememberStrings()
    val title = ProductPresentation.barTitleText(detail, strings)
    val transport = model.transport
    val withTransport = model.transportChoice?.let { VisitTransportCopy.total(transport?.visit?.total, it.quote) }
    if (withTransport != null) {
        VisitTransportBar(total = withTransport, deposit = VisitTransportCopy.deposit(transport), title = title, onClick = onBook)
        return
    }
    val isBoat = detail.card.kind == ProductKind.BOAT
    // A completed calendar selection prices the bar exactly.
    val selection = model.availability?.selection
    val total = selection?.let { model.availability?.total(detail.card.priceFrom ?: 0.0, detail.card.priceUnit) }
    BookNowBar(
        leading = if (isBoat) {
            BoatPresentation.barLeading(detail, model.selectedBoatOptionId, strings)
        } else {
            ProductPresentation.barLeading(detail, strings, selection, total)
        },
        title = title,
        // Boats go through sign-in before the request, so the no-account note is left out.
        footer = if (isBoat) null else ProductPresentation.barFooter(detail, strings),
        onClick = onBook,
    )
}
