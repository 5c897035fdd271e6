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
import it.selvitro.customer.api.CatalogLoading
import it.selvitro.customer.api.CheckoutDrafting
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
            graph.api as CatalogLoading,
            listOf(today, CalendarDay.shiftMonth(today, 1), model.calendarMonth).distinct(),
        )
    }

    // Each change to the date, seats or time restarts this effect and cancels the pending delay,
    // so quick changes within 250 ms lead to only one prepareDraft call.
    LaunchedEffect(model, model.date, model.seats, model.chosenTime) {
        // Let the choice settle before preparing a new draft.
        delay(250)
        model.prepareDraft(graph.api as CheckoutDrafting)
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
            s = s,
            operators = operators,
            bookings = bookings,
            onOperator = onOperator,
            onNccProvider = onNccProvider,
            transportCard = transportCard,
            onClose = { step = 1 },
            onContinue = { step = 3 },
        ) {
            TenderStepContent(model, paymentModel, uiScope, step, graph, strings, onClose, paying, { paying = it }) { showSignIn = true }
        }
        else -> DetailsStep(
            model = model,
            strings = strings,
            s = s,
            onBack = { step = 2 },
            onClose = { step = 1 },
            onBook = onBook,
        )
        }
    }

    SignInEntry(
        visible = showSignIn,
        context = SignInContext.Sheet,
        onDismiss = { showSignIn = false },
    ) {
        // On success the signInSuccess call gets the same paying flag, payment model, scopes and
        // setters, so it can resume payment, change the step or hide the sheet.
        signInSuccess(uiScope, model, sendScope, paying, { paying = it }, graph, paymentModel, strings, onClose, { step = it }, { showSignIn = it }, launcher)
    }
}
