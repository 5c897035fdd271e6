/*
 * The trip detail: a top bar, then the loaded booking's header, who serves it (driver, company
 * with boat and crew, or the assigning placeholder), where to meet, the detail rows, payment and
 * policy, and the actions: pay the deposit, the voucher, the rental contract, the tender offers,
 * chat with the operator and a change or cancel request. All state lives in TripDetailViewModel;
 * this file only reads it and forwards taps. The useful-for-your-trip strip closes the page.
 */
package it.selvitro.customer.features.tripdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.customer.R
import it.selvitro.customer.api.TripDetail
import it.selvitro.customer.api.TripSuggestions
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.trips.TripPay
import it.selvitro.customer.features.trips.TripUsefulStrip

/**
 * The detail of booking [ref] ([leg] for one leg of a return transfer). [onOpenOperator] gets the
 * operator thread id and a title; the other callbacks open the voucher, a suggestion, a
 * destination by slug, the tender offers by job id, the operator profile by slug and the rental
 * contract.
 */
@Composable
fun TripDetailScreen(
    ref: String,
    leg: String?,
    onBack: () -> Unit,
    onOpenOperator: (threadId: String, title: String?) -> Unit,
    onOpenVoucher: () -> Unit,
    onOpenSuggestion: (TripSuggestions.Item) -> Unit,
    onOpenDestination: (String) -> Unit,
    onOpenTender: (String) -> Unit,
    onOpenOperatorProfile: (String) -> Unit,
    onOpenContract: () -> Unit,
) {
    // The graph provides the APIs handed to the view model and the locale that drives loading.
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    // The key joins ref and leg, so each booking and each leg gets its own view model; a null leg
    // makes the key end in "null". The factory runs only when nothing is stored under that key.
    val vm: TripDetailViewModel = viewModel(key = "trip:$ref:$leg") {
        TripDetailViewModel(graph.tripDetailApi, ref, leg, graph.rentalContractApi)
    }
    val language = graph.appState.locale
    // Runs again when the app locale changes, so the detail is loaded once more in the new
    // language.
    LaunchedEffect(vm, language) { vm.load(language) }
    // Back from the contract screen: its state may have moved on.
    LifecycleResumeEffect(vm) {
        // Runs on every resume, including the first, so the rental card picks up changes made on
        // the contract screen.
        vm.refreshRental()
        TripDetailPauseOrDisposeEffect(this)
    }
    // The deposit flow is built once per graph and strings pair and reused by every vm.pay call.
    val launcher = remember(graph, strings) { graph.depositFlow(strings) }

    Box(Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.tripDetail")) {
        Column(Modifier.fillMaxSize()) {
            // The title stays empty until the detail is loaded, and whenever the state is not
            // Loaded.
            TopBar(
                title = (vm.state as? LoadState.Loaded)?.value?.summary?.let { TripDetailText.barTitle(it, strings) },
                onBack = onBack,
            )
            // Only Loaded renders the body. The Failed retry calls load with force = true, unlike
            // the effect above.
            when (val state = vm.state) {
                is LoadState.Loaded -> Body(
                    detail = state.value,
                    vm = vm,
                    strings = strings,
                    onOpenChat = { vm.openChat { onOpenOperator(it, TripDetailText.operatorName(state.value)) } },
                    onPay = { vm.pay(launcher) },
                    onOpenVoucher = onOpenVoucher,
                    onOpenSuggestion = onOpenSuggestion,
                    onOpenDestination = onOpenDestination,
                    onOpenTender = onOpenTender,
                    onOpenOperatorProfile = onOpenOperatorProfile,
                    onOpenContract = onOpenContract,
                )
                is LoadState.Failed -> ErrorStateScreen(state.error, onRetry = { vm.load(language, force = true) })
                LoadState.Idle, LoadState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
            }
        }
        // The payment outcome wins over an error notice, as on the Trips list.
        val fields = vm.payResult?.let { TripPay.notice(it, strings) }
        // A payment notice takes the slot when TripPay.notice gives one; otherwise the view
        // model's notice resource is shown in amber. onDismiss checks payResult first as well.
        BkToast(
            data = fields?.let { BkToastData(it.first, it.second) }
                ?: vm.notice?.let { BkToastData(stringResource(it), BkChipTone.Amber) },
            onDismiss = { if (vm.payResult != null) vm.consumePayResult() else vm.consumeNotice() },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = BkCustomer.Spacing.l),
        )
    }

    // Drawn outside the Box so it overlays the whole screen. It needs a loaded detail, for the
    // operator name, and a request type set by startRequest.
    val detail = (vm.state as? LoadState.Loaded)?.value
    val type = vm.request
    if (detail != null && type != null) {
        // The sheet's send and dismiss go straight to the view model, which also supplies the
        // sending, failed and sent flags shown in it.
        OperatorRequestSheet(
            type = type,
            operator = TripDetailText.operatorName(detail).orEmpty(),
            sending = vm.sending,
            failed = vm.requestFailed,
            sent = vm.requestSent,
            s = strings,
            onSend = vm::sendRequest,
            onDismiss = vm::closeRequest,
        )
    }
}

/**
 * The title takes the weighted space between the back button and the trailing items, and is cut to
 * one line.
 */
@Composable
private fun TopBar(title: String?, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).heightIn(min = 56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag("tripDetail.back")) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.common_back), tint = BkColor.ink)
        }
        Text(
            title.orEmpty(),
            Modifier.weight(1f).semantics { heading() },
            style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
        ComposableSingletonsTripDetailScreenKt.lambda_1888429128(this)
        Spacer(Modifier.size(12.dp))
    }
}

/**
 * Each section is optional and is decided by TripDetailText or the view model. Taps are forwarded,
 * and nothing here holds state.
 */
@Composable
private fun Body(
    detail: TripDetail,
    vm: TripDetailViewModel,
    strings: Strings,
    onOpenChat: () -> Unit,
    onPay: () -> Unit,
    onOpenVoucher: () -> Unit,
    onOpenSuggestion: (TripSuggestions.Item) -> Unit,
    onOpenDestination: (String) -> Unit,
    onOpenTender: (String) -> Unit,
    onOpenOperatorProfile: (String) -> Unit,
    onOpenContract: () -> Unit,
) {
    val summary = detail.summary
    val language = LocalAppGraph.current.appState.locale
    val links = rememberLinkOpener()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = BkCustomer.Spacing.page).padding(bottom = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
    ) {
        // Header: title, date and reference.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each header line is left out when its helper returns null.
            TripDetailText.heading(summary, strings)?.let {
                Text(it, Modifier.testTag("tripDetail.title"), style = TextStyle(color = BkColor.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold))
            }
            TripDetailText.dateLine(summary, language)?.let {
                Text(it, style = TextStyle(color = BkColor.ink, fontSize = 16.sp))
            }
            TripDetailText.refLine(summary, strings)?.let {
                Text(it, Modifier.testTag("tripDetail.ref"), style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
            }
        }

        // service picks the card variant. openingChat drives the chat button's spinner, and dial
        // is passed down for the crew phone.
        Service(TripDetailText.service(detail), strings, vm.openingChat, onOpenChat, onOpenOperatorProfile, links::dial)

        // Tapping anywhere on the card opens the map at the place's coordinates, with its label.
        TripDetailText.meetingPlace(detail)?.let { place ->
            BkCustomerCard(
                Modifier.fillMaxWidth().clickable { links.map(place.lat, place.lng, place.label) }.testTag("tripDetail.place"),
            ) {
                Line(Icons.Outlined.Place, place.label, TripDetailText.arriveBy(place, strings))
            }
        }

        // Rows: pickup, drop-off, flight, people, payment and the policy.
        val rows = TripDetailText.rows(detail, strings)
        // The rows card is left out entirely when no rows apply.
        if (rows.isNotEmpty()) {
            BkCustomerCard(Modifier.fillMaxWidth().testTag("tripDetail.rows")) {
                rows.forEach { Line(it.icon.vector, it.text, it.secondary, it.badge) }
            }
        }

        // Actions.
        if (TripDetailText.canPayDeposit(detail)) {
            // loading follows vm.paying, while the deposit flow runs.
            BkIconButton(
                TripDetailText.payDepositTitle(detail, strings),
                onClick = onPay,
                loading = vm.paying,
                modifier = Modifier.testTag("tripDetail.pay"),
            )
        }
        // The voucher button and the preparing note are exclusive. When neither check holds,
        // nothing is shown.
        if (TripDetailText.voucherReady(detail)) {
            BkIconButton(
                stringResource(R.string.voucher_title),
                look = IconButtonLook.Solid(BkColor.ink, androidx.compose.ui.graphics.Color.White, BkColor.ink),
                onClick = onOpenVoucher,
                modifier = Modifier.testTag("tripDetail.voucher"),
                leading = ComposableSingletonsTripDetailScreenKt.lambda_1848987260,
            )
        } else if (TripDetailText.voucherPreparing(detail)) {
            Text(stringResource(R.string.trip_detail_voucher_preparing), style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
        }
        // The contract entry appears only once the view model holds a rental. Its second line
        // comes from entryLine, and tapping the card opens the contract screen.
        vm.rental?.let { rental ->
            BkCustomerCard(Modifier.fillMaxWidth().clickable(onClick = onOpenContract).testTag("tripDetail.contract")) {
                Line(Icons.Outlined.Description, stringResource(R.string.rc_entry_title), RentalContractLogic.entryLine(rental, strings))
            }
        }
        summary.tender?.let { tender ->
            BkGhostButton(
                stringResource(R.string.trip_detail_see_offers),
                onClick = { onOpenTender(tender.jobId) },
                modifier = Modifier.testTag("tripDetail.offers"),
            )
        }
        // Change and cancel open the same request sheet through startRequest, each with its own
        // type, and each takes half of the row.
        if (TripDetailText.canRequest(summary)) {
            Row(horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m)) {
                BkIconButton(
                    stringResource(R.string.trip_detail_request_change),
                    look = IconButtonLook.Outline(BkColor.ink, BkColor.line2),
                    onClick = { vm.startRequest(TripDetailText.RequestType.CHANGE) },
                    modifier = Modifier.weight(1f).testTag("tripDetail.change"),
                    fullWidth = false,
                )
                BkIconButton(
                    stringResource(R.string.trip_detail_request_cancel),
                    look = IconButtonLook.Outline(BkColor.danger, BkColor.line2),
                    onClick = { vm.startRequest(TripDetailText.RequestType.CANCEL) },
                    modifier = Modifier.weight(1f).testTag("tripDetail.cancel"),
                    fullWidth = false,
                )
            }
        }

        // onSeeAll is null when the suggestions have no place. Otherwise it is a lambda that opens
        // that place's slug.
        vm.suggestions?.let { suggestions ->
            TripUsefulStrip(
                suggestions = suggestions,
                heroImage = summary.imageUrl,
                s = strings,
                onSeeAll = suggestions.place?.let { place -> { onOpenDestination(place.slug) } },
                onItem = onOpenSuggestion,
            )
        }
    }
}

/** Who serves the trip, with the chat entry when the operator takes messages. */
@Composable
private fun Service(
    card: ServiceCard,
    strings: Strings,
    openingChat: Boolean,
    onOpenChat: () -> Unit,
    onOpenOperatorProfile: (String) -> Unit,
    onDial: (String) -> Unit,
) {
    BkCustomerCard(Modifier.fillMaxWidth().testTag("tripDetail.service")) {
        // The when both draws the variant and yields whether the chat button is shown. Assigning
        // never offers chat.
        val canChat = when (card) {
            is ServiceCard.Driver -> {
                // The second line prefers vehicleLine, then the operator name. When both are null,
                // only the driver's name shows.
                NameLine(card.driver.displayName, card.vehicleLine ?: card.operator?.name)
                TripDetailText.ratingLine(card.driver.rating, card.driver.reviewCount, strings)?.let {
                    Text(it, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
                }
                card.canChat
            }
            is ServiceCard.Company -> {
                // The operator name is clickable only when profileSlug is non-null.
                val slug = card.operator.profileSlug
                NameLine(
                    card.operator.name,
                    if (card.driverSoon) strings.get(R.string.trips_driver_tba) else null,
                    Modifier.then(if (slug != null) Modifier.clickable { onOpenOperatorProfile(slug) } else Modifier)
                        .testTag("tripDetail.operator"),
                )
                card.boat?.let { boat ->
                    BkSeparator()
                    NameLine(boat.name, if (boat.shared) strings.get(R.string.trip_detail_boat_shared) else null)
                }
                card.crew?.let { crew ->
                    BkSeparator()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any crew role other than SKIPPER is labelled as a guide.
                        NameLine(
                            crew.name,
                            strings.get(if (crew.role == CrewRole.SKIPPER) R.string.trip_detail_skipper else R.string.trip_detail_guide),
                            Modifier.weight(1f),
                        )
                        // The call button shows only when a phone is present, and the number
                        // doubles as the icon's content description.
                        crew.phone?.let { phone ->
                            IconButton(onClick = { onDial(phone) }, modifier = Modifier.testTag("tripDetail.crew.call")) {
                                Icon(Icons.Outlined.Phone, phone, tint = BkColor.azure2)
                            }
                        }
                    }
                }
                card.canChat
            }
            ServiceCard.Assigning -> {
                NameLine(strings.get(R.string.trips_driver_tba), null)
                false
            }
        }
        if (canChat) {
            BkSeparator()
            // loading follows openingChat while the view model opens the operator thread.
            BkIconButton(
                stringResource(R.string.trip_detail_message_operator),
                look = IconButtonLook.Outline(BkColor.azure2, BkColor.line2),
                onClick = onOpenChat,
                loading = openingChat,
                modifier = Modifier.testTag("tripDetail.chat"),
                leading = ComposableSingletonsTripDetailScreenKt.lambda_2121971653,
            )
        }
    }
}

@Composable
private fun NameLine(name: String, secondary: String?, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(name, style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
        secondary?.let { Text(it, style = TextStyle(color = BkColor.muted, fontSize = 14.sp)) }
    }
}

/** One icon line: text, an optional secondary line and an optional badge at the end. */
@Composable
private fun Line(icon: ImageVector, text: String, secondary: String?, badge: String? = null) {
    // mergeDescendants makes the row one accessibility node, so text, secondary line and badge are
    // read together. The icon has no description.
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = BkColor.muted)
        Column(Modifier.weight(1f)) {
            Text(text, style = TextStyle(color = BkColor.ink, fontSize = 15.sp))
            secondary?.let { Text(it, style = TextStyle(color = BkColor.muted, fontSize = 13.sp)) }
        }
        badge?.let { Text(it, style = TextStyle(color = BkColor.ok, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) }
    }
}

/**
 * Maps each DetailIcon to its outlined Material icon. The when has no else branch, so a new
 * DetailIcon value needs a case here before it compiles.
 */
private val DetailIcon.vector: ImageVector
    get() = when (this) {
        DetailIcon.PIN -> Icons.Outlined.Place
        DetailIcon.FLIGHT -> Icons.Outlined.Flight
        DetailIcon.PEOPLE -> Icons.Outlined.Group
        DetailIcon.CARD -> Icons.Outlined.CreditCard
        DetailIcon.SHIELD -> Icons.Outlined.Shield
    }
