/*
 * Renders a rental checkout as a modal bottom sheet driven by a RentalRequestModel. The sheet
 * reads the model's fields and phase on each recomposition and writes user edits straight back
 * into it. Steppers and the requirements switch change the rental window, which triggers a
 * debounced re-quote. The submit button runs submit through model.startSend in the caller's
 * sendScope, while the tender button runs startTender in the sheet's own scope. Both paths
 * validate, then need a session: without one they raise a sign-in flag, and SignInEntry later
 * replays the same path. While the model is busy, every way of dismissing the sheet is blocked.
 */
package it.selvitro.customer.features.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.RentalDeliveryMode
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.TenderOffersRoute
import it.selvitro.customer.app.localAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.product.TourRequestRules
import it.selvitro.customer.features.transfer.TenderKind
import it.selvitro.customer.features.transfer.VerticalTenderButton
import it.selvitro.customer.features.transfer.VerticalTenderModel
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money
import it.selvitro.customer.payments.PaymentLauncher

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/// The rental checkout bottom sheet: pick-up day and hour, rental length,
/// delivery, requirements, contact fields and the quote. It submits the
/// checkout, or offers the vertical tender when the rental can't be paid
/// right away. Submitting needs a session; sign-in resumes the pending action.
@Composable
fun RentalRequestSheet(model: RentalRequestModel, sendScope: CoroutineScope, onDismiss: () -> Unit, launcher: PaymentLauncher) {
    // The app graph supplies the session, the APIs, the account cache and the router used by
    // prefill, submit and startTender.
    val graph = localAppGraph.current
    val strings = rememberStrings()
    // This scope belongs to the sheet's composition. It runs the hide animation and the tender
    // flow, while checkout submission uses the caller's sendScope instead.
    val scope = rememberCoroutineScope()
    // The sheet can't change state while a request is in flight.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !model.isBusy },
    )
    // Setting this true activates SignInEntry below. Only the onDismiss callback resets
    // it.
    var signInAfterDismiss by remember { mutableStateOf(false) }
    // Set only by the tender path's assist callback, just before it asks for sign-in. It tells
    // onFinished to resume the tender rather than the checkout, and is cleared as soon as that
    // resume starts.
    var assisted by remember { mutableStateOf(false) }
    // Keyed on the model, so a new RentalRequestModel gets a fresh tender model with no busy state
    // carried over.
    val tender = remember(model) { VerticalTenderModel(TenderKind.RENTAL) }
    // This is a second Strings instance, handed to startTender and then to tender.start.
    val tenderStrings = rememberStrings()

    // Prefill the contact fields from the signed-in traveler's profile.
    LaunchedEffect(Unit) { prefill(graph, model) }

    // Re-quote shortly after the rental window or the requirements change.
    LaunchedEffect(model.pickupDay, model.pickupTime, model.days, model.requirementsAck) {
        // A change to any key cancels this effect and restarts it, so the delay acts as a
        // debounce. For example, three taps on the day stepper 100 ms apart cancel the first two
        // runs, and only one refreshQuote call is made, 250 ms after the last tap.
        delay(250)
        model.refreshQuote(graph.api)
    }

    // Reached from the sheet's dismiss request, from each Done button and from a started tender.
    // It does nothing while the model is busy. Otherwise it hides the sheet and calls onDismiss
    // from invokeOnCompletion, which fires even if the hide animation is cancelled, so the caller
    // is always told once the hide ends.
    fun close() {
        if (!model.isBusy) scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }

    // Busy blocking works in three layers: confirmValueChange refuses swipe state changes, back
    // press is disabled, and close() ignores dismiss requests.
    ModalBottomSheet(
        onDismissRequest = ::close,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = BkColor.screen,
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = !model.isBusy),
    ) {
        // imePadding keeps the contact fields above the keyboard, and verticalScroll lets the
        // whole form scroll once that padding shrinks the space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = BkCustomer.Spacing.L, vertical = 8.dp)
                .testTag("sheet.rentalRequest"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = model.title,
                style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
            )

            // The three finished phases (Sent, Booked, PaymentPending) replace the form with a
            // Done panel showing the phase's ref. Every other phase, including Sending and Paying,
            // keeps the editable form on screen.
            when (val phase = model.phase) {
                is RentalRequestModel.Phase.Sent -> Done(
                    title = stringResource(R.string.rental_checkout_sent_title),
                    text = stringResource(R.string.rental_checkout_sent_text),
                    ref = phase.ref,
                    tag = "rentalCheckout.sent",
                    close = ::close,
                )
                is RentalRequestModel.Phase.Booked -> Done(
                    title = stringResource(R.string.rental_checkout_booked_title),
                    text = stringResource(R.string.rental_checkout_booked_text),
                    ref = phase.ref,
                    tag = "rentalCheckout.booked",
                    close = ::close,
                )
                is RentalRequestModel.Phase.PaymentPending -> Done(
                    title = stringResource(R.string.rental_checkout_booked_title),
                    text = stringResource(R.string.rental_checkout_pending_text),
                    ref = phase.ref,
                    tag = "rentalCheckout.pending",
                    close = ::close,
                )
                else -> {
                    // The strings language is used for day labels and money formatting, separate
                    // from the Android resource locale behind stringResource.
                    val language = strings.language
                    Text(
                        text = stringResource(R.string.rental_checkout_when),
                        style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold),
                    )
                    Stepper(
                        label = stringResource(R.string.rental_checkout_pickup),
                        value = DateLabels.weekdayDayMonth(model.pickupDay, language),
                        tag = "rentalCheckout.day",
                        onShift = { model.shiftDay(it.toLong()) },
                    )
                    // The hour stepper has an empty label so that its value lines up under the
                    // pick-up row. A time of 9:05 shows as "09:05".
                    Stepper(
                        label = "",
                        value = "%02d:%02d".format(model.pickupTime.hour, model.pickupTime.minute),
                        tag = "rentalCheckout.hour",
                        onShift = { model.shiftHour(it.toLong()) },
                    )
                    // Each stepper only reports -1 or +1. Any limit on day, hour or rental length
                    // is up to the model's shift methods.
                    Stepper(
                        label = stringResource(R.string.rental_checkout_days),
                        value = "${model.days}",
                        tag = "rentalCheckout.days",
                        onShift = { model.shiftDays(it) },
                    )
                    // The %02d placeholders sit at the end of the joined string, after the
                    // localized label and the date, and are filled with the return hour and
                    // minute, for example "...: Mon 3 Jun · 18:00".
                    Text(
                        text = ("${stringResource(R.string.rental_checkout_return)}: " +
                            "${DateLabels.weekdayDayMonth(model.returnAt.toLocalDate(), language)} · %02d:%02d")
                            .format(model.returnAt.hour, model.returnAt.minute),
                        style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                    )
                    // Pick-up in store unless the model carries a delivery choice.
                    val delivery = model.delivery
                    // A null delivery means store pick-up, shown with the store icon and a single
                    // label. Otherwise a shipping icon appears with mode, place and address joined
                    // by " · ".
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(
                            if (delivery == null) Icons.Outlined.Store else Icons.Outlined.LocalShipping,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = BkColor.azure,
                        )
                        Text(
                            text = delivery?.let {
                                listOf(
                                    stringResource(
                                        if (it.mode == RentalDeliveryMode.DELIVERY_RETURN) {
                                            R.string.rental_delivery_return
                                        } else {
                                            R.string.rental_delivery_delivery
                                        },
                                    ),
                                    it.place,
                                    it.address,
                                ).joinToString(" · ")
                            } ?: stringResource(R.string.rental_delivery_pickup),
                            modifier = Modifier.testTag("rentalCheckout.delivery"),
                            style = TextStyle(color = BkColor.ink, fontSize = 15.sp),
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.rental_checkout_requirements),
                            modifier = Modifier.weight(1f),
                            style = TextStyle(color = BkColor.ink, fontSize = 14.sp),
                        )
                        // Toggling this changes a re-quote key, so the quote refreshes 250 ms
                        // after the switch moves.
                        Switch(
                            checked = model.requirementsAck,
                            onCheckedChange = { model.requirementsAck = it },
                            modifier = Modifier.testTag("rentalCheckout.requirements"),
                        )
                    }

                    // Each field writes every keystroke straight into the model. Validation
                    // happens only when submitting or starting a tender.
                    Field(stringResource(R.string.rental_checkout_name), model.name, "rentalCheckout.name") { model.name = it }
                    Field(stringResource(R.string.rental_checkout_phone), model.phone, "rentalCheckout.phone", KeyboardType.Phone) { model.phone = it }
                    Field(stringResource(R.string.rental_checkout_note), model.note, "rentalCheckout.note") { model.note = it }

                    // The summary appears only when a quote exists and carries a total. A quote
                    // without a total shows nothing here.
                    model.quote?.let { quote ->
                        quote.total?.let { total ->
                            // Quote summary: the total and, when known, the pay-now/pay-later split.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(BkColor.card, RoundedCornerShape(14.dp))
                                    .border(1.dp, BkColor.line, RoundedCornerShape(14.dp))
                                    .padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Row(verticalAlignment = Alignment.Top) {
                                    Text(
                                        text = stringResource(R.string.rental_checkout_total),
                                        modifier = Modifier.weight(1f),
                                        style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                                    )
                                    Text(
                                        text = Money.eur(total, language),
                                        modifier = Modifier.testTag("rentalCheckout.total"),
                                        style = TextStyle(color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold),
                                    )
                                }
                                // Both parts of the split must be present. If either is null, the
                                // request note is shown instead of a partial split.
                                val payNow = quote.payNow
                                val payLater = quote.payLater
                                Text(
                                    text = if (payNow != null && payLater != null) {
                                        stringResource(
                                            R.string.rental_checkout_split,
                                            Money.eur(payNow, language),
                                            Money.eur(payLater, language),
                                        )
                                    } else {
                                        stringResource(R.string.rental_checkout_request_note)
                                    },
                                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                                )
                            }
                        }
                    }
                    // The model's error is shown as given. The same text also decides whether the
                    // tender button appears below.
                    model.error?.let { error ->
                        Text(
                            text = error,
                            modifier = Modifier.testTag("rentalCheckout.error"),
                            style = TextStyle(color = BkColor.danger, fontSize = 14.sp),
                        )
                    }

                    // Sending and Paying get their own progress labels. Otherwise a known payNow
                    // amount produces a pay label with that sum in euros, and no quote or no
                    // payNow produces the plain send label.
                    val label = when (model.phase) {
                        RentalRequestModel.Phase.Sending -> stringResource(R.string.rental_checkout_sending)
                        RentalRequestModel.Phase.Paying -> stringResource(R.string.rental_checkout_paying)
                        else -> model.quote?.payNow
                            ?.let { stringResource(R.string.rental_checkout_pay, Money.eur(it, language)) }
                            ?: stringResource(R.string.rental_checkout_send)
                    }
                    // The button is disabled while either the checkout or the tender is busy, so
                    // the two flows are never started together. Sign-in needed during submit is
                    // routed back here through the signInAfterDismiss flag.
                    BkIconButton(
                        text = label,
                        look = IconButtonLook.Primary,
                        onClick = { model.startSend(sendScope) { submit(model, graph, launcher) { signInAfterDismiss = true } } },
                        modifier = Modifier.fillMaxWidth().testTag("rentalCheckout.submit"),
                        height = 54.dp,
                        loading = false,
                        enabled = !model.isBusy && !tender.busy,
                    )

                    // The rental can't be paid right away: offer the vertical tender.
                    val unavailable = stringResource(R.string.rental_checkout_err_unavailable)
                    // The tender is offered when the model's error text equals the localized
                    // unavailable message, or when a quote exists but has no pay-now amount. A
                    // quote that is still null does not show the button.
                    if (model.error == unavailable ||
                        (model.quote != null && model.quote?.payNow == null)
                    ) {
                        // This button stays enabled while the tender itself is busy and is only
                        // disabled while the checkout is busy. Its own model carries the tender
                        // state.
                        VerticalTenderButton(
                            model = tender,
                            enabled = !model.isBusy,
                            onClick = {
                                scope.launch {
                                    // The assist and signIn callbacks are passed in this order so
                                    // that assisted is already true when SignInEntry later calls
                                    // onFinished.
                                    startTender(model, graph, tender, tenderStrings, ::close, { assisted = true }, { signInAfterDismiss = true })
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // After sign-in, resume whichever action asked for it.
    SignInEntry(
        visible = signInAfterDismiss,
        context = SignInContext.Sheet,
        onDismiss = {
            signInAfterDismiss = false
            // Also called before onFinished after a sign-in, which still needs the flag.
            if (!graph.session.isSignedIn) assisted = false
        },
        onFinished = {
            if (assisted) {
                // Cleared before relaunching, so a later plain sign-in resumes checkout unless the
                // tender asks for sign-in again.
                assisted = false
                scope.launch {
                    startTender(model, graph, tender, tenderStrings, ::close, { assisted = true }, { signInAfterDismiss = true })
                }
            } else {
                // This replays the same startSend/submit call the submit button makes, so
                // validation and the session check run again after sign-in.
                model.startSend(sendScope) { submit(model, graph, launcher) { signInAfterDismiss = true } }
            }
        },
    )
}

/// Fills the contact fields from the signed-in traveler's profile; a failed
/// profile call is ignored.
private suspend fun prefill(graph: AppGraph, model: RentalRequestModel) {
    // Without a session there is nothing to prefill, and the profile API is never called.
    if (!graph.session.isSignedIn) return
    // A cached profile is used first. On a fetch, the result is stored in graph.account so later
    // sheets skip the network call.
    val profile = graph.account.profile ?: try {
        graph.accountApi.profile().also { graph.account.profile = it }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving composition stops the effect instead of being
        // swallowed by the generic catch below.
        throw e
    } catch (e: Exception) {
        null
    }
    // When no profile could be obtained, the fields keep whatever the model already holds.
    profile?.let(model::prefill)
}

/**
 * Starts a vertical tender for the current rental and, once it starts, opens its offers screen and
 * closes the sheet. It checks in this order: validation, then session, then phone. A validation
 * error is stored on the model and shown in the form. A missing session or an Unauthorized reply
 * calls assist before signIn, so the sheet resumes the tender after sign-in. A null from
 * tender.start ends the flow with the sheet left open.
 */
private suspend fun startTender(
    model: RentalRequestModel,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    dismiss: () -> Unit,
    assist: () -> Unit,
    signIn: () -> Unit,
) {
    model.validationError()?.let {
        model.error = it
        return
    }
    if (!graph.session.isSignedIn) {
        assist()
        signIn()
        return
    }
    // The phone is converted to E.164 by TourRequestRules. When that yields null, the flow returns
    // here without setting an error.
    val phone = TourRequestRules.e164(model.phone) ?: return
    try {
        val started = tender.start(
            calls = graph.transferLive,
            item = model.checkoutItem(),
            name = model.name,
            phone = phone,
            note = model.note,
            strings = strings,
        ) ?: return
        // Open the tender offers and close the sheet.
        graph.router.tender = TenderOffersRoute(started, TenderKind.RENTAL.wire)
        // Dismissing goes through close(), which does nothing while the checkout model is busy.
        dismiss()
    } catch (_: ApiError.Unauthorized) {
        assist()
        signIn()
    }
}

/**
 * Submits the checkout through model.submit after the same validation and session checks used by
 * the tender path. Validation failures become the model's error text. A missing session or an
 * Unauthorized reply calls signIn, which raises the sheet's sign-in flag so SignInEntry can replay
 * the submit. Other exceptions are not caught here.
 */
private suspend fun submit(model: RentalRequestModel, graph: AppGraph, launcher: PaymentLauncher, signIn: () -> Unit) {
    model.validationError()?.let {
        model.error = it
        return
    }
    if (!graph.session.isSignedIn) {
        signIn()
        return
    }
    try {
        model.submit(graph.api, graph.accountApi, launcher)
    } catch (_: ApiError.Unauthorized) {
        signIn()
    }
}

/** [prefill] for the after-sign-in helpers (PrefillThenSubmit, PrefillThenStartTender). */
internal suspend fun rentalRequestSheetPrefill(graph: AppGraph, model: RentalRequestModel) = prefill(graph, model)

/**
 * [startTender] for the after-sign-in helpers: its assist callback raises tenderAfterSignIn and its
 * signIn callback raises signInShown.
 */
internal suspend fun rentalRequestSheetStartTender(
    model: RentalRequestModel,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    close: () -> Unit,
    tenderAfterSignIn: MutableState<Boolean>,
    signInShown: MutableState<Boolean>,
) = startTender(model, graph, tender, strings, close, { tenderAfterSignIn.value = true }, { signInShown.value = true })

/** [submit] for the after-sign-in helpers: a needed sign-in raises signInShown. */
internal suspend fun rentalRequestSheetSubmit(
    model: RentalRequestModel,
    graph: AppGraph,
    launcher: PaymentLauncher,
    signInShown: MutableState<Boolean>,
) = submit(model, graph, launcher) { signInShown.value = true }

/**
 * Shows a label, a value and a minus/plus pair that report -1 and +1 through onShift. The tag
 * names the value text, and the buttons get "$tag.minus" and "$tag.plus", for example
 * "rentalCheckout.days.plus".
 */
@Composable
private fun Stepper(label: String, value: String, tag: String, onShift: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkColor.ink, fontSize = 15.sp),
        )
        IconButton(onClick = { onShift(-1) }, modifier = Modifier.testTag("$tag.minus")) {
            Text("−", fontSize = 18.sp, letterSpacing = 0.sp)
        }
        Text(
            text = value,
            modifier = Modifier.testTag(tag),
            style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
        IconButton(onClick = { onShift(1) }, modifier = Modifier.testTag("$tag.plus")) {
            Text("+", fontSize = 18.sp, letterSpacing = 0.sp)
        }
    }
}

/**
 * A labelled single-line text field that shows value and passes every edit to onChange, holding no
 * state of its own. The keyboard type defaults to text and is set to phone for the phone field.
 */
@Composable
private fun Field(label: String, value: String, tag: String, keyboard: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = label,
            style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .background(BkColor.card, RoundedCornerShape(10.dp))
                .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                .padding(12.dp)
                .testTag(tag),
            textStyle = TextStyle(color = BkColor.ink, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            singleLine = true,
        )
    }
}

/**
 * The closing panel for a finished phase. It shows the title with the given test tag, the
 * explanation text and the booking reference, plus a full-width done button that calls close.
 * Because close ignores taps while the model is busy, the button can't dismiss the sheet during a
 * request.
 */
@Composable
private fun Done(title: String, text: String, ref: String, tag: String, close: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = title,
            modifier = Modifier.testTag(tag),
            style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold),
        )
        Text(text = text, style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
        Text(text = ref, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        BkIconButton(
            text = stringResource(R.string.tours_short_done),
            look = IconButtonLook.Primary,
            onClick = close,
            modifier = Modifier.fillMaxWidth().testTag("rentalCheckout.done"),
            height = 54.dp,
            loading = false,
        )
    }
}
