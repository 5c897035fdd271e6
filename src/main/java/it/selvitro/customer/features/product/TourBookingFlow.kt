/*
 * Runs a tour request wizard over one shared TourRequestModel: a date step, a choose step with
 * operator and payment, a details step, and a done screen that replaces all of them once the model
 * is done. Side effects load calendar months, prepare a checkout draft after the date, seats or
 * time settle, and fetch operator offers to fill per-offer bookings and a fallback host name. Back
 * presses, booking and sign-in success are handed to backAction, bookAction and signInSuccess.
 * These get setters for the step, the sign-in sheet and the paying flag, so they can move the
 * wizard themselves.
 */
package it.selvitro.customer.features.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.customer.R
import it.selvitro.customer.api.TourBooking
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.form.FormColors
import it.selvitro.customer.features.form.FormBottomBar
import it.selvitro.customer.features.form.FormButton
import it.selvitro.customer.features.form.FormNavBar
import it.selvitro.customer.features.transfer.TenderKind
import it.selvitro.customer.features.transfer.VerticalTenderModel
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.payments.PaymentLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import androidx.compose.runtime.MutableState
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.TenderOffersRoute
import it.selvitro.customer.features.transfer.VerticalTenderButton
import it.selvitro.customer.format.DateLabels
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import it.selvitro.customer.features.form.FormCard
import it.selvitro.customer.features.form.FormDivider
import it.selvitro.customer.features.form.FormHero
import it.selvitro.customer.features.form.FormLabel
import it.selvitro.customer.features.form.FormLink
import it.selvitro.customer.features.form.FormStepHeader
import it.selvitro.customer.features.form.RatingPill
import it.selvitro.customer.features.form.TourFormRules
import it.selvitro.customer.features.form.TrustRow
import java.time.YearMonth
import java.util.Locale
import it.selvitro.customer.format.Money
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.heading
import it.selvitro.customer.features.form.FormSummaryCard
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
import it.selvitro.customer.features.form.StatusLine
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.outlined.Place
import androidx.compose.ui.text.input.KeyboardCapitalization
import it.selvitro.customer.features.form.FormField
import it.selvitro.customer.features.form.FormPhoneField

/**
 * The tour request wizard: picking the date, choosing the operator, then the
 * traveler's details, with sign-in and payment offered along the way.
 */
@Composable
fun TourBookingFlow(
    model: TourRequestModel,
    sendScope: CoroutineScope,
    launcher: PaymentLauncher,
    onDismiss: () -> Unit,
    /** Operators offering this tour, shown in the choose step. */
    operators: List<TourOperator> = emptyList(),
    /** Switching the operator in the picker. */
    onOperator: ((String) -> Unit)? = null,
    /** An NCC provider was picked in the choose step. */
    onNccProvider: ((String) -> Unit)? = null,
    /** Optional transport picker shown in the choose step. */
    transportCard: (@Composable () -> Unit)? = null,
) {
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    val uiScope = rememberCoroutineScope()
    // The step survives configuration changes: 1 shows WhenStep, 2 shows ChooseStep, and any other
    // value shows DetailsStep.
    var step by rememberSaveable { mutableStateOf(1) }
    var showSignIn by remember { mutableStateOf(false) }
    // Keyed on the model, so a new request gets a fresh experience tender model and keeps no
    // payment state from the last one.
    val paymentModel = remember(model) { VerticalTenderModel(TenderKind.EXPERIENCE) }
    var paying by remember { mutableStateOf(false) }
    // Every close path goes through this guard, so nothing dismisses the flow while the model
    // reports it is busy.
    val onClose = { if (!model.isBusy) onDismiss() }
    val onBack = remember(model, onClose) { { backAction(model, onClose, step) { step = it } } }
    // Always enabled, so a system back press always reaches backAction with the current step
    // instead of leaving the screen directly.
    BackHandler(enabled = true, onBack = onBack)
    // Booking runs in sendScope rather than the composition scope, and bookAction gets a way to
    // open the sign-in sheet when it needs one.
    val onBook = remember(model, sendScope, graph, launcher) { {
        bookAction(model, sendScope, graph, launcher) { showSignIn = it }
    } }
    // Prefill the traveler's fields once per request.
    LaunchedEffect(model) { prefillFromProfile(graph, model) }
    // Loads the current month, the next one and the one on screen.
    LaunchedEffect(model, model.calendarMonth) {
        // If today falls in March and the calendar shows March, distinct leaves [March, April]; if
        // the user browses to June, it loads [March, April, June].
        val today = CalendarDay.month(model.today)
        model.loadDays(
            graph.api,
            listOf(today, CalendarDay.shiftMonth(today, 1), model.calendarMonth).distinct(),
        )
    }

    // Each change to the date, seats or time restarts this effect and cancels the pending delay,
    // so quick changes within 250 ms lead to only one prepareDraft call.
    LaunchedEffect(model, model.date, model.seats, model.chosenTime) {
        // Let the choice settle before preparing a new draft.
        delay(250)
        model.prepareDraft(graph.api)
    }

    var bookings by remember { mutableStateOf<Map<String, TourBooking>>(emptyMap()) }
    // Operator name from the offers payload, used when the card has none.
    var hostName by remember { mutableStateOf<String?>(null) }
    // No operator, NCC or experience on the card: the offers call is the only
    // source of the host's name.
    val needsHostName = model.operatorName == null &&
        model.ncc == null && model.experience == null
    LaunchedEffect(model.date, model.seats, operators.size) {
        val day = model.date ?: return@LaunchedEffect
        // With no date there is nothing to price, and with fewer than two operators the call only
        // matters when the host name has no other source.
        if (operators.size < 2 && !needsHostName) return@LaunchedEffect
        delay(250)
        val payload = try {
            graph.api.tourOffers(model.detail.card.slug, day, model.seats)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restarted effect stops here; any other failure becomes
            // null, which clears the bookings below.
            throw e
        } catch (e: Exception) {
            null
        }
        // Only operators that carry a booking are kept, keyed by offerId; three operators with one
        // booking give a one-entry map.
        bookings = payload?.operators
            ?.mapNotNull { op -> op.booking?.let { op.offerId to it } }?.toMap()
            ?: emptyMap()
        // A blank or whitespace-only name is ignored and leaves any earlier hostName in place.
        payload?.hostName?.trim()?.takeIf { it.isNotEmpty() }?.let { hostName = it }
    }

    // The card's operator name, else the one from the offers payload.
    val s = model.operatorName ?: hostName

    Box(
        Modifier
            .fillMaxSize()
            .background(FormColors.page)
            .testTag("flow.tour"),
    ) {
        // isDone is checked first, so a finished request shows the done screen whatever the step
        // is.
        when {
        model.isDone -> Column(Modifier.fillMaxSize()) {
            FormNavBar(title = model.detail.card.title, onBack = onClose)
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                Done(model, strings)
            }
            FormBottomBar {
                FormButton(
                    stringResource(R.string.tours_short_done),
                    onClose,
                    Modifier
                        .fillMaxWidth()
                        .testTag("tourRequest.done"),
                )
            }
        }
        step == 1 -> WhenStep(model, strings, onClose) { step = 2 }
        // Closing the choose step returns to the date step, and the tender content shares the
        // paying flag and can ask for sign-in.
        step == 2 -> ChooseStep(
            model = model,
            strings = strings,
            shownName = s,
            operators = operators,
            bookings = bookings,
            onOperator = onOperator,
            onNccProvider = onNccProvider,
            transportCard = transportCard,
            onBack = { step = 1 },
            onNext = { step = 3 },
        ) {
            TenderStepContent(model, paymentModel, uiScope, step, { step = it }, graph, strings, onClose, paying, { paying = it }) { showSignIn = true }
        }
        else -> DetailsStep(
            model = model,
            strings = strings,
            shownName = s,
            onBack = { step = 2 },
            onEdit = { step = 1 },
            send = onBook,
        )
        }
    }

    SignInEntry(
        visible = showSignIn,
        context = SignInContext.Sheet,
        // Also called before the success callback after a sign-in, which still needs the flag.
        onDismiss = { showSignIn = false; if (!graph.session.isSignedIn) paying = false },
    ) {
        // On success the signInSuccess call gets the same paying flag, payment model, scopes and
        // setters, so it can resume payment, change the step or hide the sheet.
        signInSuccess(uiScope, model, sendScope, paying, { paying = it }, graph, paymentModel, strings, onClose, { step = it }, { showSignIn = it }, launcher)
    }
}

/*
 * Supports the tour booking screen with summary and rating text, small state readers and writers,
 * profile prefill, and the send, back and tender actions. Sending runs validation, then a sign-in
 * check, then the checkout call, and raises a MutableState flag when sign-in is needed. Going back
 * moves through numbered steps held in a MutableState<Int>. The tender path validates the form,
 * creates a request, stores an offers route on the router and then calls the navigation callback.
 * Pay clicks either start a pending tender or send the booking.
 */
/**
 * The card image is used only when the gallery is empty.
 */
private fun heroUrl(detail: ProductDetail): String? =
    detail.gallery.firstOrNull() ?: detail.card.imageUrl

/**
 * Builds the one-line booking summary, where a null date drops out through listOfNotNull; with a
 * date and 3 seats it reads as the weekday date label, " · ", and the many-people text.
 */
private fun summary(model: TourRequestModel, strings: Strings): String {
    val date = model.date
        ?.let { CalendarDay.parse(it) }
        ?.let { DateLabels.weekdayDayMonthYear(it, strings.language) }
    // A non-null ncc switches to the passenger plural forms through strings.count; otherwise 1
    // seat uses the singular resource and any other count is formatted into the many form.
    val people = if (model.ncc != null) {
        // NCC: count passengers, not people.
        strings.count(model.seats, R.string.product_passengers_one, R.string.product_passengers)
    } else if (model.seats == 1) {
        strings.get(R.string.form_tour_people_one)
    } else {
        strings.get(R.string.form_tour_people_many, model.seats)
    }
    return listOfNotNull(date, people).joinToString(" · ")
}

private fun ratingText(rating: Double, reviews: Int, strings: Strings): String {
    // Locale-aware: DateLabels.javaLocale(strings.language).
    val value = if (rating == Math.rint(rating)) {
        rating.toInt().toString()
    } else {
        String.format(DateLabels.javaLocale(strings.language), "%.1f", rating)
    }
    return "★ $value · ${strings.count(reviews, R.string.product_review_count_one, R.string.product_review_count)}"
}

// Accessors for the flow's step, flag and data states.
private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBookings(state: MutableState<Map<String, TourBooking>>): Map<String, TourBooking> = state.value

private fun readText(state: MutableState<String>): String = state.value

// Fills the form from the signed-in traveller's profile, fetching it once if it isn't cached.
internal suspend fun prefillFromProfile(graph: AppGraph, model: TourRequestModel) {
    // Signed-out users get no prefill and no profile fetch.
    if (!graph.session.isSignedIn) return
    // A cached profile is used first; otherwise the fetched one is stored in graph.account.profile
    // so later calls reuse it.
    val profile: TravelerProfile? = graph.account.profile ?: try {
        val fetched = graph.accountApi.profile()
        graph.account.profile = fetched
        fetched
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    if (profile != null) {
        model.prefill(profile)
    }
}

internal suspend fun submit(
    model: TourRequestModel,
    graph: AppGraph,
    launcher: PaymentLauncher,
    needLogin: MutableState<Boolean>,
) {
    // A validation error is shown through model.error and stops the send before the sign-in check or
    // any network call.
    model.validationError()?.let {
        model.error = it
        return
    }
    if (!graph.session.isSignedIn) {
        writeFlag(needLogin, true)
        return
    }
    try {
        model.submit(graph.api, graph.accountApi, launcher)
    } catch (e: ApiError.Unauthorized) {
        writeFlag(needLogin, true)
    }
}

private fun onSend(
    model: TourRequestModel,
    scope: CoroutineScope,
    graph: AppGraph,
    launcher: PaymentLauncher,
    needLogin: MutableState<Boolean>,
) {
    model.startSend(scope) { submit(model, graph, launcher, needLogin) }
}

private fun goBack(model: TourRequestModel, onBack: () -> Unit, step: MutableState<Int>) {
    // Back does nothing while the model is busy; at step 1 or after completion it leaves the flow,
    // otherwise it moves back one step, e.g. 3 to 2.
    if (!model.isBusy) {
        if (model.isDone || readCount(step) == 1) onBack() else writeCount(step, readCount(step) - 1)
    }
}

/**
 * Hands one of the flow's states to the helpers above and below, which take a MutableState: it
 * starts at [initial] and passes every write on to [forward], the setter of the flow's own state.
 */
private class Forwarding<T>(initial: T, private val forward: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(v) {
            field = v
            forward(v)
        }

    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

/** Back press: through [goBack], with the current step and its setter. */
private fun backAction(model: TourRequestModel, onBack: () -> Unit, step: Int, setStep: (Int) -> Unit) =
    goBack(model, onBack, Forwarding(step, setStep))

/** The details step's send: through [onSend]; a needed sign-in calls [setSignIn] with true. */
private fun bookAction(
    model: TourRequestModel,
    scope: CoroutineScope,
    graph: AppGraph,
    launcher: PaymentLauncher,
    setSignIn: (Boolean) -> Unit,
) = onSend(model, scope, graph, launcher, Forwarding(false, setSignIn))

/**
 * After a successful sign-in, resumes what asked for it through [onPayClick]: the tender when the
 * paying flag is set, otherwise the booking.
 */
private fun signInSuccess(
    scope: CoroutineScope,
    model: TourRequestModel,
    sendScope: CoroutineScope,
    paying: Boolean,
    setPaying: (Boolean) -> Unit,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    onOpenTenderOffers: () -> Unit,
    setStep: (Int) -> Unit,
    setSignIn: (Boolean) -> Unit,
    launcher: PaymentLauncher,
) = onPayClick(
    scope, model, sendScope, graph, tender, strings, onOpenTenderOffers,
    // The step is only written on this path: an invalid form moves to the details step, 3.
    Forwarding(3, setStep),
    Forwarding(false, setSignIn),
    Forwarding(paying, setPaying),
    launcher,
)

// ── Tender ─────────────────────────────────────────────────────────────────

internal suspend fun tenderStartBlock(
    model: TourRequestModel, graph: AppGraph, tender: VerticalTenderModel, strings: Strings,
    onOpenTenderOffers: () -> Unit, step: MutableState<Int>, needLogin: MutableState<Boolean>, needCard: MutableState<Boolean>,
) {
    // An invalid form goes back to step 3 to show the error.
    model.validationError()?.let {
        model.error = it
        writeCount(step, 3)
        return
    }
    // A signed-out session raises both the login and card flags, as the Unauthorized catch below
    // also does.
    if (!graph.session.isSignedIn) {
        writeFlag(needLogin, true)
        writeFlag(needCard, true)
        return
    }
    // A missing date, or a phone that e164 cannot turn into a number, ends the attempt without
    // setting any error.
    val date = model.date ?: return
    val contact = TourRequestRules.e164(model.phone) ?: return
    try {
        // A null id means no request was created, so no route is stored and no navigation happens.
        val id = tender.start(
            graph.transferLive,
            model.checkoutItem(date),
            model.name,
            contact,
            model.note,
            strings,
        ) ?: return
        // A request was sent: open the offers for it.
        graph.router.tender = TenderOffersRoute(id, TenderKind.EXPERIENCE.wire)
        // The route is set on the router before the callback runs, so the offers screen can read
        // it.
        onOpenTenderOffers()
    } catch (e: ApiError.Unauthorized) {
        writeFlag(needLogin, true)
        writeFlag(needCard, true)
    }
}

private fun onTenderClick(
    scope: CoroutineScope,
    model: TourRequestModel,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    onOpenTenderOffers: () -> Unit,
    step: MutableState<Int>,
    needLogin: MutableState<Boolean>,
    needCard: MutableState<Boolean>,
) {
    // The launched job is not kept, so it is not cancelled by anything in this code.
    scope.launch {
        tenderStartBlock(model, graph, tender, strings, onOpenTenderOffers, step, needLogin, needCard)
    }
}

@Composable
private fun TourBookingTenderButton(
    model: TourRequestModel,
    tender: VerticalTenderModel,
    scope: CoroutineScope,
    graph: AppGraph,
    strings: Strings,
    onOpenTenderOffers: () -> Unit,
    needLogin: MutableState<Boolean>,
    needCard: MutableState<Boolean>,
    step: MutableState<Int>,
) {
    // Shown only for request-type experiences once a date is chosen.
    if (model.experience != null && model.date != null && model.action == TourRequestModel.Action.Request) {
        // The click lambda is rebuilt only when one of these keys changes.
        val onClick = remember(scope, model, step, graph, tender, strings, onOpenTenderOffers) {
            { onTenderClick(scope, model, graph, tender, strings, onOpenTenderOffers, step, needLogin, needCard) }
        }
        // The button is disabled while the model is busy.
        VerticalTenderButton(
            tender,
            !model.isBusy,
            onClick,
        )
    }
}

/**
 * The choose step's tender button. A needed sign-in sets the paying flag, so [signInSuccess]
 * resumes the tender, and calls [onSignIn]; an invalid form moves to the details step.
 */
@Composable
private fun TenderStepContent(
    model: TourRequestModel,
    tender: VerticalTenderModel,
    scope: CoroutineScope,
    step: Int,
    setStep: (Int) -> Unit,
    graph: AppGraph,
    strings: Strings,
    onOpenTenderOffers: () -> Unit,
    paying: Boolean,
    setPaying: (Boolean) -> Unit,
    onSignIn: () -> Unit,
) = TourBookingTenderButton(
    model, tender, scope, graph, strings, onOpenTenderOffers,
    needLogin = Forwarding(paying, setPaying),
    needCard = Forwarding(false) { if (it) onSignIn() },
    step = Forwarding(step, setStep),
)

// A pending tender is started first; otherwise the booking is sent.
private fun onPayClick(
    scope: CoroutineScope,
    model: TourRequestModel,
    sendScope: CoroutineScope,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    onOpenTenderOffers: () -> Unit,
    step: MutableState<Int>,
    needCard: MutableState<Boolean>,
    postChargePending: MutableState<Boolean>,
    launcher: PaymentLauncher,
) {
    // The pending flag is cleared before the launch, so a second tap sends the booking instead;
    // the flag also fills the login slot of tenderStartBlock, so a sign-in problem sets it again.
    if (readFlag(postChargePending)) {
        writeFlag(postChargePending, false)
        scope.launch { tenderStartBlock(model, graph, tender, strings, onOpenTenderOffers, step, postChargePending, needCard) }
    } else {
        // Here submit receives needCard as its flag, so that flag is what gets raised when sign-in
        // is required.
        model.startSend(sendScope) { submit(model, graph, launcher, needCard) }
    }
}

/*
 * Renders the first step of a tour request: a hero image 40% of the screen tall, a card for
 * choosing the day and group size, and trust rows under it, with a bottom bar pinned below.
 * Everything reads and writes the shared TourRequestModel: the day chips, the calendar link, the
 * experience times and the seat stepper all change it, and the screen rereads it when it
 * recomposes. The scrolling Column takes weight 1, so the bottom bar always stays visible under
 * it. Back navigation goes through the hero and forward navigation through the bottom bar content.
 */
/** Quando: hero 40% + riquadri Quando/Gruppo + trust. */
@Composable
private fun WhenStep(model: TourRequestModel, strings: Strings, onBack: () -> Unit, onNext: () -> Unit) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    val detail = model.detail
    // `state` is the same object as `model`, so either name reads the same fields.
    val state = model
    // A screen 800dp tall gives a hero 320dp tall.
    val heroHeight = (LocalConfiguration.current.screenHeightDp * 0.4f).dp
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            val r = detail.card.rating
            // A null review count counts as zero, which hides the rating pill even when a rating
            // exists.
            val reviewCount = detail.card.reviewCount ?: 0
            // La pillola del rating compare solo con un voto e almeno una recensione.
            val ratingPill: (@Composable BoxScope.() -> Unit)? =
                if (r != null && reviewCount > 0) {
                    { RatingPill(ratingText(r, reviewCount, strings)) }
                } else {
                    null
                }
            // Arguments are passed by position; `ratingPill` is null when no pill should be drawn.
            FormHero(
                null,
                heroUrl(detail),
                heroHeight,
                onBack,
                {
                    FormStepHeader(1, stringResource(R.string.form_tour_s1), centered = true, subtitle = detail.card.title)
                },
                ratingPill,
            )
            // The negative y offset pulls the cards 28dp up so they overlap the lower edge of the
            // hero.
            Column(
                Modifier.fillMaxWidth().offset(y = (-28).dp).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Riquadro Quando
                FormCard(padding = 18.dp) {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        FormLabel(Icons.Outlined.CalendarMonth, stringResource(R.string.form_tour_day)) {
                            // Each tap flips `calendarOpen`, so a second tap closes the month grid
                            // again.
                            FormLink(
                                stringResource(R.string.form_tour_other_dates),
                                "tourRequest.otherDate",
                            ) { model.calendarOpen = !model.calendarOpen }
                        }
                        // Strip di 5 giorni; `isToday` indica il giorno di oggi.
                        val days = TourFormRules.fiveDays(model.strip) { it.isToday }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each chip takes an equal weight, so the strip days share the row
                            // width evenly.
                            days.forEach { DayChip(model, it, strings, Modifier.weight(1f)) }
                        }
                        // "Month Year" centrato.
                        (state.date ?: days.firstOrNull()?.date)?.let { CalendarDay.parse(it) }?.let { day ->
                            val raw = DateLabels.monthYear(YearMonth.from(day), strings.language)
                            // Month names in some languages start lowercase, so the first
                            // character is uppercased with Locale.ROOT, e.g. "marzo" becomes
                            // "Marzo".
                            val month = raw.replaceFirstChar { it.uppercase(Locale.ROOT) }
                            Text(
                                month,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                                style = TextStyle(color = FormColors.grey, fontSize = 14.sp),
                            )
                        }
                        // The month grid appears only while `calendarOpen` is true, which the
                        // "other dates" link toggles.
                        if (state.calendarOpen) {
                            MonthGrid(model, strings)
                        }
                        // The time slots show only when an experience is attached to the request.
                        if (state.experience != null) {
                            // `remember` keeps the same callback across recompositions and builds
                            // a new one only when scope, model or graph changes, so
                            // ExperienceTimes receives a stable lambda.
                            val expChanged: (List<String>) -> Unit = remember(scope, model, graph) { { times ->
                                experienceTimesChanged(scope, model, graph, times)
                            } }
                            ExperienceTimes(model, strings, expChanged)
                        }
                        FormDivider()

                        // Riquadro Gruppo (stepper 1 … max).
                        FormLabel(Icons.Outlined.Group, stringResource(R.string.form_tour_people))
                        // The ncc passenger label is used when `model.ncc` is set; the same text
                        // also goes to the stepper as its label.
                        val paxLabel = stringResource(if (model.ncc != null) R.string.tours_ncc_passengers else R.string.form_tour_participants)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                paxLabel,
                                style = TextStyle(color = FormColors.navy, fontSize = 18.sp, fontWeight = FontWeight.Bold),
                                modifier = Modifier.weight(1f),
                            )
                            // The stepper is limited to 1..seatsMax, so the seat count stays at
                            // one or more and never goes above `seatsMax`.
                            CountStepper(
                                value = model.seats,
                                range = 1..model.seatsMax,
                                onChange = seatsChanged(model),
                                label = paxLabel,
                                tag = "tourRequest.seats",
                            )
                        }
                        // The child discount line shows only for a positive discount; a null or
                        // zero value leaves it out.
                        detail.childDiscount?.takeIf { it > 0.0 }?.let { d ->
                            Text(
                                strings.get(R.string.tours_short_children, percent(d)),
                                modifier = Modifier.testTag("tourRequest.children"),
                                style = TextStyle(color = FormColors.ok, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                }
                // Trust block fuori dalla card.
                Column(
                    Modifier.padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The cancel-deposit and support rows always show. The max-people row between
                    // them uses the tour's `maxGuests` and falls back to the operator card's
                    // value. It is skipped when both are null or the value is not positive.
                    TrustRow(Icons.Outlined.EventAvailable, stringResource(R.string.form_tour_cancel_deposit))
                    (detail.maxGuests ?: model.operatorCard?.maxGuests)?.takeIf { it > 0 }?.let { g ->
                        TrustRow(Icons.Outlined.Group, stringResource(R.string.form_tour_max_people, g))
                    }
                    TrustRow(Icons.Outlined.HeadsetMic, stringResource(R.string.form_trust_support))
                }
            }
        }
        // The bottom bar sits outside the scrolling Column, so it stays fixed while the content
        // scrolls, and it receives `onNext` to move to the next step.
        FormBottomBar { bottomBarContent(model, onNext, detail, strings) }
    }
}

/*
 * Builds the bottom bar of a tour request's date step and starts the loading of tour months. The
 * bar shows a starting price with a unit label and a continue button, all read from
 * TourRequestModel and the product's ProductDetail each time it is composed. Month loading runs
 * apart from the bar, inside a coroutine scope that the caller supplies.
 */
/** A month key, "yyyy-MM" as [CalendarDay.month] gives it. */
typealias DateHint = String

/** Loads the given months' days through [loadDaysForMonths]. */
private suspend fun TourRequestModel.loadTourMonths(graph: AppGraph, months: List<DateHint>) =
    loadDaysForMonths(this, graph, months)

/** The seat stepper's change: [TourRequestModel.changeSeats], which clamps to 1..seatsMax. */
private fun seatsChanged(model: TourRequestModel): (Int) -> Unit = changeSeatsReference(model)

/** The experience times' retry: reloads the months it hands over. */
private fun experienceTimesChanged(scope: CoroutineScope, model: TourRequestModel, graph: AppGraph, months: List<DateHint>) =
    launchMonthsLoad(scope, model, graph, months)

/** The date step's bottom bar content: the from-price and the continue button. */
@Composable
private fun bottomBarContent(model: TourRequestModel, onNext: () -> Unit, detail: ProductDetail, strings: Strings) =
    WhenStepBottomBar(strings, model, detail, onNext)

// Helpers that start the month loading and the bottom bar with the price and continue button.
private fun launchMonthsLoad(
    scope: CoroutineScope, model: TourRequestModel, graph: AppGraph, months: List<DateHint>,
) {
    // The launched Job is not kept, so the load can only be cancelled by cancelling the scope, and
    // this call returns before the months arrive.
    scope.launch { model.loadTourMonths(graph, months) }
}


/**
 * The price is worked out in order: vehicle price first, then the model's tiers, then the
 * product's group tiers, with the unit price also passed to TourFormRules.fromPrice.
 */
@Composable
private fun WhenStepBottomBar(
    strings: Strings, model: TourRequestModel,
    detail: ProductDetail, onContinue: () -> Unit,
) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chosen vehicle fixes the price; otherwise the lowest tier price is shown.
        val vehicle = model.vehicle
        val from = if (vehicle != null) {
            vehicle.price
        } else {
            TourFormRules.fromPrice(
                model.tiers.ifEmpty {
                    // Group tiers are a fallback only when the model has no tiers and neither an
                    // operator card nor ncc is set. Otherwise an empty list is passed.
                    detail.groupTiers.takeIf { model.operatorCard == null && model.ncc == null }.orEmpty()
                },
                model.unitPrice,
            )
        }
        // With a null price the whole price column is left out, but the continue button is still
        // shown.
        if (from != null) {
            Column(Modifier.testTag("tour.from")) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                    Text(
                        stringResource(R.string.form_from_price),
                        style = TextStyle(color = FormColors.grey, fontSize = 15.sp),
                    )
                    Text(
                        Money.eur(from, strings.language),
                        style = TextStyle(color = FormColors.navy, fontSize = 24.sp, fontWeight = FontWeight.Bold),
                    )
                }
                Text(
                    stringResource(
                        if (model.ncc != null) {
                            R.string.tours_ncc_per_car
                        } else if (model.perPerson) {
                            R.string.form_tour_per_person
                        } else {
                            R.string.form_tour_per_group
                        },
                    ),
                    style = TextStyle(color = FormColors.grey, fontSize = 14.sp),
                )
            }
        }
        // Weight 1 lets the button fill the row width left after the price column. It stays
        // disabled until a date is chosen.
        FormButton(
            label = stringResource(R.string.form_continue),
            onClick = onContinue,
            modifier = Modifier
                .weight(1f)
                .testTag("tour.continue1"),
            navy = true, enabled = model.date != null,
        )
    }
}

/*
 * Draws one day tile in a tour-request date strip. The tile compares its date with the model's
 * chosen date to pick its colours, and it dims any day whose state is not FREE. A tap on a free
 * day goes back to the model through pick, which changes model.date, so the tile then draws itself
 * as selected.
 */
/** One selectable day tile: weekday, day number, selection highlight. */
@Composable
private fun DayChip(
    model: TourRequestModel,
    day: TourStripDay,
    strings: Strings,
    modifier: Modifier,
) {
    // Only the tile whose date equals model.date gets the navy fill, the navy border and the white
    // text.
    val selected = day.date == model.date
    // A tile in any state other than FREE cannot be clicked and is drawn at 40% opacity, but it
    // still shows its labels.
    val isFree = day.state == TourDayState.FREE
    val shape = RoundedCornerShape(12.dp)
    val description = TourDateLabels.full(day.date, strings.language)

    // Clip comes before background so the fill follows the rounded shape, and padding comes last
    // so it sits inside the border and the click area.
    Column(
        modifier = modifier
            .heightIn(min = 68.dp)
            .clip(shape)
            .background(if (selected) FormColors.navy else Color.White, shape)
            .border(1.dp, if (selected) FormColors.navy else FormColors.line, shape)
            .alpha(if (isFree) 1f else 0.4f)
            .clickable(enabled = isFree, role = Role.Button) { model.pick(day.date) }
            .semantics(mergeDescendants = true) {
                contentDescription = description
                // The this qualifier sets the semantics property and not the local val of the same
                // name.
                this.selected = selected
            }
            .testTag("tourRequest.day.${day.date}")
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Locale.ROOT keeps uppercasing free of the device locale's casing rules.
        Text(
            text = TourDateLabels.weekday(day.date, strings.language).uppercase(Locale.ROOT),
            style = TextStyle(
                color = if (selected) Color.White.copy(alpha = 0.85f) else FormColors.grey,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        // The number switches from navy to white so it stays readable on the selected navy fill.
        Text(
            text = TourDateLabels.dayNumber(day.date),
            style = TextStyle(
                color = if (selected) Color.White else FormColors.navy,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/*
 * Renders the second step of the tour request form, where the customer sees who will run the tour
 * and what it includes before continuing. ChooseStep reads everything from a TourRequestModel: it
 * turns the model's pending action into a card status, then builds operator cards in one of three
 * layouts. The layouts are NCC departure operators, several offers, or a single resolved offer.
 * The screen then lays out the summary, the cards, the optional vehicle, extras and transport
 * blocks, the inclusions card, any error and a continue button. hoursLabel and tierLine build the
 * text pieces used in the card subtitles and the inclusions list.
 */
/**
 * Stateless screen body: all selection changes go out through onOperator, onNccProvider, onBack
 * and onNext. When a selection callback is null, no card of that kind gets a click handler.
 */
@Composable
private fun ChooseStep(
    model: TourRequestModel,
    strings: Strings,
    shownName: String?,
    operators: List<TourOperator>,
    bookings: Map<String, TourBooking>,
    onOperator: ((String) -> Unit)?,
    onNccProvider: ((String) -> Unit)?,
    /** Optional transport panel, shown under the vehicle and extras blocks. */
    transportCard: (@Composable () -> Unit)?,
    onBack: () -> Unit,
    onNext: () -> Unit,
    tenderButton: @Composable () -> Unit,
) {
    val detail = model.detail
    val language = strings.language
    // Keyed on language, so the same formatter lambda is reused across recompositions until the
    // language changes.
    val formatPrice: (Double) -> String = remember(language) { { d: Double -> Money.eur(d, language) } }

    // Status shown on the selected card, derived from the engine's pending action.
    val action = model.action
    // The status only ever appears on the selected card. With no pending action, Loading is shown
    // only while a date is set and the draft has not failed. Otherwise the card shows None.
    val status: OperatorCardData.Status = when (action) {
        is TourRequestModel.Action.Pay -> OperatorCardData.Status.Pay(action.now)
        TourRequestModel.Action.Request -> OperatorCardData.Status.Request
        null ->
            if (!model.draftFailed && model.date != null) {
                OperatorCardData.Status.Loading
            } else {
                OperatorCardData.Status.None
            }
    }

    // Rows for the shared OperatorCard.
    val ncc = model.ncc
    // The branches are checked in order, so an NCC tour always wins. The offer list is used only
    // when it has more than one entry and no experience is set on the model.
    val cards: List<OperatorCardData> = when {
        // NCC tour: one card per departure operator.
        ncc != null ->
            ncc.departure.operators.map { op ->
                val isSelected = op.providerId == ncc.op.providerId
                // The vehicle shown: the running selection for the chosen operator, otherwise the
                // one fitting the seats, else the biggest.
                val vehicle = if (isSelected) model.vehicle
                else op.vehicleFor(model.seats) ?: op.sortedVehicles.lastOrNull()
                // listOfNotNull drops missing pieces. With no vehicle and no duration from
                // hoursLabel, the subtitle becomes an empty string.
                val subParts = listOfNotNull(
                    vehicle?.let { v ->
                        "${formatPrice(v.price)} ${strings.get(R.string.tours_ncc_per_car)}"
                    },
                    vehicle?.let { TourNccPresentation.vehicle(it, strings) },
                    hoursLabel(detail, op.durationHours),
                )
                // The selected operator shows the live quote total, which is null until a quote
                // exists. Other operators show their vehicle's price, and only they get a click
                // handler.
                OperatorCardData(
                    op.providerId,
                    op.providerName,
                    subParts.joinToString(" · "),
                    if (isSelected) model.quote?.total else vehicle?.price,
                    isSelected,
                    if (isSelected) status else OperatorCardData.Status.None,
                    if (!isSelected && onNccProvider != null) {
                        { onNccProvider(op.providerId) }
                    } else null,
                )
            }
        // Several operators: one card per offer; sold-out offers stay visible but not selectable.
        operators.size > 1 && model.experience == null -> operators.map { o ->
            val isSelected = o.offerId == model.operatorCard?.offerId
            // An offer without a booking entry gets status None and no price.
            val booking = bookings[o.offerId]
            val perPerson = strings.get(
                if (o.perPerson) R.string.form_tour_per_person else R.string.form_tour_per_group,
            )
            // The selected card takes the engine-derived status even if its booking is full. A
            // paying booking with no payNow amount shows a Pay status of 0.0.
            val cardStatus = when {
                isSelected -> status
                booking == null -> OperatorCardData.Status.None
                booking.full -> OperatorCardData.Status.Full
                booking.pays -> OperatorCardData.Status.Pay(booking.payNow ?: 0.0)
                else -> OperatorCardData.Status.Request
            }
            // The selected card falls back to the booking total while no quote exists. Full offers
            // get no click handler; an offer with no booking entry is still clickable because
            // booking?.full is then null, not true.
            OperatorCardData(
                o.offerId,
                o.providerName,
                listOfNotNull(
                    "${strings.get(R.string.form_from_price)} ${formatPrice(o.fromPrice)} $perPerson",
                    hoursLabel(detail, o.durationHours),
                ).joinToString(" · "),
                if (isSelected) model.quote?.total ?: booking?.total else booking?.total,
                isSelected,
                cardStatus,
                if (!isSelected && onOperator != null && booking?.full != true) {
                    { onOperator(o.offerId) }
                } else null,
            )
        }
        // One resolved offer: its group tiers and duration, else the request header bits.
        else -> {
            // Two or more group tiers give a tier line plus duration, and either piece may be null
            // and dropped. With one tier or none, the request header bits are used instead.
            val subParts = if (model.tiers.size > 1) {
                listOfNotNull(tierLine(formatPrice, strings, model.tiers),
                    hoursLabel(detail, model.operatorCard?.durationHours))
                    .joinToString(" · ")
            } else {
                headerBits(model, strings)
                    .joinToString(" · ")
            }
            // Locale.ROOT keeps the capitalisation independent of the device locale. An empty name
            // stays empty.
            val title = (shownName ?: model.operatorLabel).replaceFirstChar { it.uppercase(Locale.ROOT) }
            val total = model.quote?.total
            // The single card is always selected and has no click handler, so there is nothing to
            // pick.
            listOf(
                OperatorCardData(
                    "one",
                    title,
                    subParts,
                    total,
                    true,
                    status,
                    null,
                ),
            )
        }
    }
    // Decides between the "choose" and "visit" step titles.
    val hasChoice = cards.size > 1

    Column(Modifier.fillMaxSize()) {
        FormNavBar(detail.card.title, onBack)

        // weight(1f) lets the scrolling body take the space left between the nav bar and the
        // bottom bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FormStepHeader(
                step = 2,
                title = stringResource(
                    if (hasChoice) R.string.form_tour_s2_choose else R.string.form_tour_s2_visit,
                ),
            )

            // Read-only plan recap.
            FormSummaryCard(detail.card.title, summary(model, strings), onBack)

            // Each card gets the seat count alongside its data.
            cards.forEach { card -> OperatorCard(card, model.seats, strings) }

            if (model.ncc != null) {
                VehicleBlock(model, strings)
            }

            if (model.extras.isNotEmpty()) ExtrasBlock(model, strings)

            transportCard?.invoke()

            // What the offer includes, plus its duration line when one is known.
            val listedInclusions = model.operatorCard?.inclusions?.takeIf { it.isNotEmpty() }
                ?: detail.inclusions
            // An NCC operator's duration takes priority over the chosen offer's.
            val durationHours = model.ncc?.op?.durationHours ?: model.operatorCard?.durationHours
            val duration = hoursLabel(detail, durationHours)
            // The card appears when there is at least one inclusion or a duration. The duration is
            // appended as the last line, after the inclusions.
            val showIncluded = listedInclusions.isNotEmpty() || duration != null
            if (showIncluded) {
                FormCard(Modifier.testTag("tour.included"), radius = 18.dp) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            stringResource(R.string.form_tour_included),
                            style = TextStyle(color = FormColors.navy, fontSize = 20.sp, fontWeight = FontWeight.Bold),
                            modifier = Modifier.semantics { heading() },
                        )
                        (listedInclusions + listOfNotNull(
                            duration?.let { strings.get(R.string.form_tour_duration, it) },
                        )).forEach { line ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Decorative icon: the text beside it carries the meaning, so
                                // accessibility services skip it.
                                Icon(
                                    imageVector = Icons.Outlined.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = FormColors.ok,
                                )
                                Text(line, style = TextStyle(color = FormColors.navy, fontSize = 16.sp))
                            }
                        }
                    }
                }
            }

            // The model's error text is shown as is, below the inclusions.
            model.error?.let {
                Text(
                    text = it,
                    modifier = Modifier.testTag("tourRequest.error"),
                    style = TextStyle(color = FormColors.danger, fontSize = 14.sp),
                )
            }

            tenderButton()
        }

        FormBottomBar {
            // A pending Pay action puts the amount due now into the button label. Every other case
            // uses the plain continue label.
            val pay = model.action as? TourRequestModel.Action.Pay
            val cta = when {
                pay != null ->
                    stringResource(R.string.form_continue_deposit, Money.eur(pay.now, language))
                else -> stringResource(R.string.form_continue)
            }
            // Example: with a date set, no pending action and no failed draft (the Loading state),
            // the button stays disabled.
            FormButton(
                label = cta,
                onClick = onNext,
                modifier = Modifier.fillMaxWidth().testTag("tour.continue2"),
                // Needs a date, and either a pending action or a failed draft to recover from.
                enabled = model.date != null && (model.action != null || model.draftFailed),
            )
        }
    }
}


/**
 * The raw value is trimmed first. If TourRequestRules.hours yields a value, it is shown with an
 * "h" suffix; otherwise any non-empty raw text is shown unchanged. Only when that text is empty
 * does it fall back to the product's duration label, and a blank label returns null so callers
 * drop it.
 */
private fun hoursLabel(detail: ProductDetail, raw: String?): String? {
    val s = raw?.trim().orEmpty()
    TourRequestRules.hours(s)?.let { return "${it}h" }
    if (s.isNotEmpty()) return s
    return detail.durationLabel?.takeIf { it.isNotBlank() }
}


/**
 * Delegates to TourFormRules.tierLine, passing one string template for the first tier and another
 * for each later tier. It returns null when that call does, which the caller's listOfNotNull then
 * drops.
 */
private fun tierLine(
    formatPrice: (Double) -> String,
    strings: Strings,
    tiers: List<ProductDetail.GroupTier>,
): String? = TourFormRules.tierLine(
    tiers,
    formatPrice,
    { p, r -> strings.get(R.string.form_tour_tier_first, p, r) },
    { p, r -> strings.get(R.string.form_tour_tier_next, p, r) },
)

/*
 * Renders one selectable tour operator card inside the booking form, built from an
 * OperatorCardData, a party size and the localized Strings. The card's modifier, header row,
 * optional price line and status line all read from that single data object. Clicking and
 * selection are driven by data.onClick and data.selected, and FormCard draws the selected state.
 * The status variant decides both the card's opacity and which status row appears at the bottom.
 */
// Card for one tour operator: its identity, price and status line.
@Composable
private fun OperatorCard(data: OperatorCardData, people: Int, strings: Strings) {
    // Reading onClick into a local lets the null check below narrow it to a non-null lambda.
    val onClick = data.onClick
    FormCard(
        (if (onClick != null) {
            Modifier.clickable(role = Role.RadioButton, onClick = onClick)
        } else {
            Modifier
        }).alpha(if (data.status == OperatorCardData.Status.Full) 0.55f else 1f)
            .testTag("tour.operator.${data.key}"),
        selected = data.selected,
        padding = 16.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A 42dp navy circle holding the white initials that TourRequestRules.initials
                // derives from the operator name.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(FormColors.navy, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = TourRequestRules.initials(data.name),
                        style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    )
                }
                // weight(1f) gives the name all the row width left over, which pushes the price
                // column to the trailing edge; long names wrap to at most two lines.
                Text(
                    text = data.name,
                    style = TextStyle(color = FormColors.navy, fontSize = 19.sp, fontWeight = FontWeight.Bold),
                    modifier = Modifier.weight(1f).testTag("tourRequest.operator"),
                    maxLines = 2,
                )
                // As with onClick, the local val allows the null check to narrow the type. When
                // total is null, the whole price column is omitted.
                val total = data.total
                if (total != null) {
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = Money.eur(total, strings.language),
                            style = TextStyle(color = FormColors.navy, fontSize = 24.sp, fontWeight = FontWeight.Bold),
                        )
                        Text(
                            text = if (people == 1) {
                                strings.get(R.string.form_tour_people_one)
                            } else {
                                strings.get(R.string.form_tour_people_many, people)
                            },
                            style = TextStyle(color = FormColors.grey, fontSize = 13.sp),
                        )
                    }
                }
            }
            // The price line is skipped when it is empty or only whitespace.
            if (data.priceLine.isNotBlank()) {
                Text(
                    data.priceLine,
                    style = TextStyle(color = FormColors.grey, fontSize = 14.sp),
                )
            }
            // Binding status in the subject lets the Pay branch read status.now after the type
            // check; the other variants are matched directly.
            when (val status = data.status) {
                is OperatorCardData.Status.Pay -> StatusLine(
                    icon = Icons.Outlined.Bolt,
                    text = strings.get(R.string.form_tour_pay_now, Money.eur(status.now, strings.language)),
                    iconTint = FormColors.ok,
                    modifier = Modifier.testTag("tour.status.pay"),
                )
                // On-request operators show a schedule icon tinted amber.
                OperatorCardData.Status.Request -> StatusLine(
                    icon = Icons.Outlined.Schedule,
                    text = strings.get(R.string.form_tour_on_request),
                    iconTint = FormColors.amberInk,
                    modifier = Modifier.testTag("tour.status.request"),
                )
                // Full operators show a grey schedule row, matching the dimmed card opacity set
                // above.
                OperatorCardData.Status.Full -> StatusLine(
                    icon = Icons.Outlined.Schedule,
                    text = strings.get(R.string.form_tour_full),
                    iconTint = FormColors.grey,
                    modifier = Modifier.testTag("tour.status.full"),
                )
                // While loading, a small 18dp spinner stands in place of the status row.
                OperatorCardData.Status.Loading -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = FormColors.royal,
                )
                // None renders nothing, leaving no status row.
                OperatorCardData.Status.None -> Unit
            }
        }
    }
}

/*
 * Renders the third, details step of a tour request as a Compose screen that reads everything from
 * a TourRequestModel and writes user input straight back into it, so the model holds all form
 * state across recompositions. Display text such as the summary, image, footer and in-flight
 * button label comes from the helpers summary, heroUrl, footerNote and buttonTitle applied to the
 * model. The text inputs assign model.name, phone, pickupAddress and note directly on each change.
 * Control leaves the screen only through the onBack, onEdit and send callbacks, and the send
 * button reacts through model.canSend, model.isBusy and model.phase.
 */
// Details step of a tour request: summary, departure card, contact form and
// the bottom bar with the total and the send button.
@Composable
private fun DetailsStep(
    model: TourRequestModel,
    strings: Strings,
    shownName: String?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    send: () -> Unit,
) {
    // The app graph is read here only to reach the session account for the email field below.
    val graph = LocalAppGraph.current
    val detail = model.detail
    // imePadding on the outer column lifts the whole layout, bottom bar included, above the soft
    // keyboard so the send button stays reachable while typing.
    Column(Modifier.fillMaxSize().imePadding()) {
        FormNavBar(detail.card.title, onBack)

        // weight(1f) gives the scrolling area only the height left after the nav bar and the
        // bottom bar, so the bar stays pinned and only the middle content scrolls.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FormStepHeader(step = 3, title = stringResource(R.string.form_details_s3))

            // With shownName "Guest" and a card title "Boat tour", the title reads "Guest · Boat
            // tour"; with a null shownName it is just "Boat tour".
            FormSummaryCard(
                title = (shownName?.plus(" · ") ?: "") + detail.card.title,
                summary = summary(model, strings),
                onEdit = onEdit,
                imageUrl = heroUrl(detail),
                placeholderIcon = Icons.Outlined.Place,
            )

            // Departure time + meeting point.
            val place = model.departurePlace
            val time = model.departureTime
            // The card is hidden only when both the place and the time are missing.
            if (place != null || time != null) {
                FormCard(Modifier.testTag("tourRequest.departure"), padding = 16.dp) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Place, contentDescription = null, tint = FormColors.royal, modifier = Modifier.size(26.dp))
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(R.string.form_tour_meeting), style = TextStyle(color = FormColors.grey, fontSize = 14.sp))
                            // listOfNotNull drops the missing part, so a place alone shows just
                            // the place, a time alone shows just the formatted at-time string, and
                            // both are joined with " · ".
                            Text(
                                listOfNotNull(place, time?.let { strings.get(R.string.form_tour_at_time, it) }).joinToString(" · "),
                                style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 17.sp, color = FormColors.navy),
                            )
                        }
                    }
                }
            }

            FormCard(padding = 16.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        stringResource(R.string.form_details_card),
                        modifier = Modifier.semantics { heading() },
                        style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 18.sp, color = FormColors.navy),
                    )
                    // Each keystroke is written into model.name, and autocorrect is off so names
                    // are not rewritten.
                    FormField(
                        label = stringResource(R.string.form_details_name),
                        value = model.name,
                        onValueChange = { model.name = it },
                        testTag = "tourRequest.name",
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, autoCorrectEnabled = false),
                    )
                    val account = graph.session.account
                    // The email appears only when the session has an account with an email; it is
                    // disabled and its change handler ignores input, so it is shown but never
                    // stored in the model.
                    account?.email?.let {
                        FormField(label = stringResource(R.string.form_details_email), value = it, onValueChange = {}, testTag = "tourRequest.email", enabled = false)
                    }
                    FormPhoneField(label = stringResource(R.string.form_details_phone_wa), value = model.phone, onValueChange = { model.phone = it }, testTag = "tourRequest.phone")
                    // The pickup address is only asked when a transport is set.
                    if (model.transport != null) {
                        // If transport later becomes null the field disappears, but any
                        // pickupAddress already typed stays in the model.
                        FormField(
                            label = stringResource(R.string.form_tour_pickup),
                            value = model.pickupAddress,
                            onValueChange = { model.pickupAddress = it },
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            testTag = "tourRequest.pickupAddress",
                        )
                    }
                    FormField(
                        label = stringResource(R.string.form_tour_note),
                        value = model.note,
                        onValueChange = { model.note = it },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        placeholder = stringResource(R.string.form_tour_note_ph),
                        testTag = "tourRequest.note",
                    )
                }
            }

            Text(
                footerNote(model, strings),
                modifier = Modifier.testTag("tourRequest.note.footer"),
                style = TextStyle(color = FormColors.grey, fontSize = 13.sp),
            )
            // An error line is added under the footer only while model.error is non-null.
            model.error?.let { Text(it, modifier = Modifier.testTag("tourRequest.error"), style = TextStyle(color = FormColors.danger, fontSize = 14.sp)) }
        }

        FormBottomBar {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                val action = model.action
                // pay is non-null only for a Pay action, and it decides both the deposit line and
                // the button label below.
                val pay = action as? TourRequestModel.Action.Pay
                // The total column is composed only when a quote with a total exists; without it
                // the weighted button fills the whole row.
                model.quote?.total?.let { total ->
                    Column(modifier = Modifier.testTag("tourRequest.total")) {
                        Text(
                            stringResource(R.string.form_total, Money.eur(total, strings.language)),
                            style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 19.sp, color = FormColors.navy),
                        )
                        // For a Pay action the line shows the amount due now, for example a total
                        // of 120 with pay.now of 30 shows the 120 total above a deposit line for
                        // 30; otherwise it says payment comes later.
                        Text(
                            if (pay != null) stringResource(R.string.form_deposit_today, Money.eur(pay.now, strings.language))
                            else stringResource(R.string.form_pay_after),
                            style = TextStyle(color = FormColors.grey, fontSize = 14.sp),
                        )
                    }
                }
                val phase = model.phase
                // Outside the Sending and Paying phases the label is a fixed string chosen by
                // whether payment follows; during those phases buttonTitle supplies it from the
                // model.
                val title = if (phase != TourRequestModel.Phase.Sending && phase != TourRequestModel.Phase.Paying) {
                    stringResource(if (pay != null) R.string.form_to_payment else R.string.form_send_request)
                } else {
                    buttonTitle(model, strings)
                }
                // enabled follows model.canSend and the spinner follows model.isBusy, which are
                // read separately from the model, while the click goes straight to the send
                // callback.
                FormButton(
                    title,
                    onClick = send,
                    modifier = Modifier.weight(1f).testTag("tourRequest.send"),
                    primary = true,
                    enabled = model.canSend,
                    loading = model.isBusy,
                )
            }
        }
    }
}
