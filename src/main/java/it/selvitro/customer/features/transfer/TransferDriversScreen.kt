/*
 * The drivers comparison for one transfer request: the vehicle classes on offer, the operators
 * serving the chosen class with their price, deposit and cancellation terms, and the two ways on
 * from there: book the selected driver directly (card payment, sign-in required) or start a
 * tender ("gara") that drivers answer with offers, as a guest or signed in. Offers can also be
 * requested on WhatsApp. The contact sheet (GaraSheet) carries the TransferContactForm fields; the
 * view model validates and submits it. One-shot hand-offs (opened tender, WhatsApp message) are
 * consumed by the effects below.
 */
package it.selvitro.customer.features.transfer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.api.TransferOperators
import it.selvitro.customer.api.Vehicle
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkFilterChip
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.form.FormBottomBar
import it.selvitro.customer.features.form.FormButton
import it.selvitro.customer.features.form.FormLink
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.format.Money

/**
 * The drivers screen of [model]. [onOpenOffers] opens a started tender by job id;
 * [onOpenTrips] leaves for My Trips once a direct booking went through.
 */
@Composable
fun TransferDriversScreen(
    model: TransferDriversViewModel,
    onBack: () -> Unit,
    onOpenOffers: (String) -> Unit,
    onOpenTrips: () -> Unit,
) {
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    val links = rememberLinkOpener()
    val request = model.request

    // A started tender opens its offers; the id is consumed first, so coming back stays here.
    LaunchedEffect(model.openedTender) {
        model.openedTender?.let {
            model.consumeTender()
            onOpenOffers(it)
        }
    }
    // The WhatsApp hand-off goes out once the click is recorded (or given up on).
    LaunchedEffect(model.pendingWhatsApp) {
        model.pendingWhatsApp?.let {
            model.consumeWhatsApp()
            links.whatsapp(graph.appState.content?.support?.whatsappUrl, it)
        }
    }
    // Back walks the open sheet's steps before leaving the screen.
    BackHandler(enabled = model.sheet != null) {
        if (!model.back()) model.dismissSheet()
    }

    Column(Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.transferDrivers")) {
        BkSubScreenBar(
            title = "${request.from?.name.orEmpty()} → ${request.to?.name.orEmpty()}",
            onBack = onBack,
        )
        when (val state = model.state) {
            LoadState.Idle, LoadState.Loading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BkColor.azure)
            }
            is LoadState.Failed -> ErrorStateScreen(state.error, Modifier.weight(1f)) { model.load() }
            is LoadState.Loaded -> Drivers(model, state.value, Modifier.weight(1f))
        }
        val booked = model.booked
        FormBottomBar {
            when {
                // After the payment the only way on is the trip.
                booked != null -> FormButton(
                    label = stringResource(R.string.tab_trips),
                    onClick = onOpenTrips,
                    modifier = Modifier.weight(1f).testTag("drivers.trips"),
                )
                model.dto == null -> Unit
                model.goesToTender -> FormButton(
                    label = stringResource(R.string.garavert_cta),
                    onClick = { model.openSheet(TransferDriversViewModel.Sheet.TENDER) },
                    modifier = Modifier.weight(1f).testTag("drivers.tender"),
                )
                else -> FormButton(
                    label = stringResource(R.string.common_book_now),
                    onClick = { model.openSheet(TransferDriversViewModel.Sheet.DIRECT) },
                    modifier = Modifier.weight(1f).testTag("drivers.book"),
                    enabled = model.selectedVehicle != null,
                )
            }
        }
    }

    if (model.sheet != null) ContactSheet(model)

    // Direct booking needs an account: once signed in, the same sheet continues.
    SignInEntry(
        visible = model.awaitingSignIn,
        context = SignInContext.Sheet,
        onDismiss = { model.awaitingSignIn = false },
        onFinished = {
            model.awaitingSignIn = false
            model.openSheet(TransferDriversViewModel.Sheet.DIRECT)
        },
    )
}

/** The loaded comparison: request line, notices, vehicle classes and operators. */
@Composable
private fun Drivers(model: TransferDriversViewModel, dto: TransferOperators, modifier: Modifier) {
    val strings = rememberStrings()
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = BkCustomer.Spacing.page, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            TransferCopy.summary(model.current, strings),
            style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
        )
        model.booked?.let { booked ->
            BkCustomerCard(Modifier.fillMaxWidth().testTag("drivers.booked")) {
                Text(
                    stringResource(
                        if (booked is TransferPayResult.Pending) R.string.tours_short_payment_pending
                        else R.string.tours_short_booked,
                    ),
                    style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
        model.notice?.let {
            Text(it, modifier = Modifier.testTag("drivers.notice"), style = TextStyle(color = BkColor.danger, fontSize = 15.sp))
        }
        if (dto.night) {
            TransferNightBanner(
                it.selvitro.customer.api.TransferQuote(priced = false, surchargeApplied = true),
            )
        }
        // One chip per class some operator covers, with its lowest total.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (vehicle in Vehicle.entries) {
                val summary = TransferLiveCopy.vehicleSummary(dto, vehicle) ?: continue
                BkFilterChip(
                    label = "${TransferCopy.vehicleName(vehicle, strings)} · ${Money.eur(summary.fromTotal, strings.language)}",
                    selected = model.vehicle == vehicle,
                    onClick = { model.pickVehicle(vehicle) },
                    modifier = Modifier.testTag("drivers.vehicle.${vehicle.name.lowercase()}"),
                )
            }
        }
        val offering = model.offering
        Text(
            TransferLiveCopy.driversCount(offering.size, strings),
            style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold),
        )
        for (op in TransferLiveCopy.visibleOperators(offering, model.selectedId)) {
            OperatorCard(op, model.vehicle, selected = op.providerId == model.selectedId) { model.select(op) }
        }
        // Offers on WhatsApp: the message carries a code that ties it to the recorded click.
        FormLink(stringResource(R.string.quote_whatsapp), "drivers.whatsapp") {
            model.requestOffersOnWhatsApp(TransferCopy.whatsAppMessage(model.current, strings))
        }
    }
}

/** One operator: name, rating, its price for [vehicle], deposit and cancellation terms. */
@Composable
private fun OperatorCard(
    op: TransferOperators.Operator,
    vehicle: Vehicle,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val strings = rememberStrings()
    val option = TransferLiveCopy.optionOf(op, vehicle) ?: op.cheapestFitting
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    BkCustomerCard(
        Modifier
            .fillMaxWidth()
            .border(if (selected) 2.dp else 1.dp, if (selected) BkColor.azure else BkColor.line, shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .testTag("drivers.operator.${op.providerId}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    TransferLiveCopy.operatorName(op.name, strings),
                    style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                )
                Text(
                    listOfNotNull(
                        op.rating?.let { TransferLiveCopy.rating(it, strings.language) },
                        TransferLiveCopy.reviews(op.reviewCount, strings),
                        option?.car?.name,
                    ).joinToString(" · "),
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
            }
            option?.let {
                Text(
                    Money.eur(it.total, strings.language),
                    style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
        option?.let {
            Text(
                TransferLiveCopy.depositLine(it.deposit, it.balance, strings),
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
            )
        }
        Text(
            TransferLiveCopy.cancellation(op.freeCancellationHours, TransferLiveCopy.operatorName(op.name, strings), strings),
            style = TextStyle(color = BkColor.ok, fontSize = 13.sp),
        )
    }
}

/**
 * The contact sheet for the open intent. A tender sends the request to the drivers; a direct
 * booking shows the server's price and pays it.
 */
@Composable
private fun ContactSheet(model: TransferDriversViewModel) {
    val strings = rememberStrings()
    val form = model.form
    val direct = model.sheet == TransferDriversViewModel.Sheet.DIRECT
    // The direct sheet asks the server for the bookable price as it opens.
    if (direct) LaunchedEffect(model.selectedId, model.vehicle) { model.requestQuote() }
    GaraSheet(busy = model.busy, onDismiss = model::dismissSheet, tag = "sheet.transferContact") {
        GaraSheetBar(
            stringResource(if (direct) R.string.common_book_now else R.string.garavert_cta),
            onCancel = model::dismissSheet,
        )
        TransferField(
            stringResource(R.string.form_details_name), form.name, { form.name = it }, "contact.name",
            KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            placeholder = stringResource(R.string.tours_short_name_ph),
        )
        // Guests leave an email: the tender's updates and its claim after sign-in go through it.
        if (form.offerAccount) {
            TransferField(
                stringResource(R.string.form_details_email), form.email, { form.email = it }, "contact.email",
                KeyboardOptions(keyboardType = KeyboardType.Email),
            )
        }
        TransferField(
            stringResource(R.string.form_details_phone_wa), form.phone, { form.phone = it }, "contact.phone",
            KeyboardOptions(keyboardType = KeyboardType.Phone),
            placeholder = stringResource(R.string.tours_short_phone_ph),
        )
        TransferField(
            stringResource(R.string.form_tour_pickup), form.pickup, { form.pickup = it }, "contact.pickup",
            KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            placeholder = model.request.from?.name,
        )
        if (direct) {
            TransferField(
                stringResource(R.string.gara_edit_to), model.dropoff, { model.dropoff = it }, "contact.dropoff",
                KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                placeholder = model.request.to?.name,
            )
        }
        TransferField(
            stringResource(R.string.gara_flight), form.flight, { form.flight = it }, "contact.flight",
            KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        )
        AddonsSummaryCard(model.extras)
        form.error?.let {
            Text(it, modifier = Modifier.testTag("contact.error"), style = TextStyle(color = BkColor.danger, fontSize = 14.sp))
        }
        if (direct) {
            val payNow = model.quote?.payNow
            BkPrimaryButton(
                if (payNow != null) strings.get(R.string.tours_short_pay_cta, Money.eur(payNow, strings.language))
                else stringResource(R.string.common_book_now),
                onClick = { model.pay(strings) },
                modifier = Modifier.testTag("contact.pay"),
                loading = model.busy || model.quoting,
            )
        } else {
            BkPrimaryButton(
                stringResource(R.string.garavert_cta),
                onClick = { model.send(strings) },
                modifier = Modifier.testTag("contact.send"),
                loading = model.busy,
            )
        }
    }
}
