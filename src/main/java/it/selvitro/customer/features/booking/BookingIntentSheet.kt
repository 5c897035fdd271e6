/*
 * Shows a modal bottom sheet that summarises a booking intent and, for a requestable intent,
 * collects a name and phone number to either send a booking request or start a live boat tender.
 * The main composable holds a request model and a tender model, both remembered per intent id. It
 * also defines local close, submit and startTender functions that share a sign-in flag. When a
 * signed-out action raises the sign-in entry, a successful sign-in resumes whichever action was
 * pending. Once the request model reaches its Sent phase, the form is replaced by a confirmation.
 * The private composables below draw that confirmation, the trip summary card, its icon lines and
 * the price row.
 */
package it.selvitro.customer.features.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkGhostButton
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.app.AccountRoute
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.TenderOffersRoute
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.product.BarLeading
import it.selvitro.customer.features.product.TourRequestRules
import it.selvitro.customer.features.product.RequestTextField
import it.selvitro.customer.features.transfer.TenderKind
import it.selvitro.customer.features.transfer.VerticalTenderButton
import it.selvitro.customer.features.transfer.VerticalTenderModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The booking-intent sheet: a summary of the trip plus the right action. A requestable intent
 * collects the traveller details and either sends a request or starts a live tender; any other
 * intent shows an explanatory note and an OK button. Once a request is sent the sheet shows
 * the confirmation instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingIntentSheet(
    intent: BookingIntent,
    operatorName: String? = null,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The scope belongs to this composition, so coroutines launched from click handlers are
    // cancelled when the sheet leaves the composition.
    val scope = rememberCoroutineScope()
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    // Per intent (keyed), so a new booking starts fresh.
    val model = remember(intent.id) { BoatRequestModel(intent, strings) }
    // Decides the whole body: true shows the traveller form and both actions, false shows only the
    // explanatory message and an OK button.
    val requestable = model.isRequestable
    // Drives the visibility of SignInEntry at the bottom; it is set by submit and startTender when
    // the session is signed out or the API answers Unauthorized. Unlike the models, it is not
    // keyed on the intent. The state object is what submit and startTender raise.
    val signInShown = remember { mutableStateOf(false) }
    var showSignInEntry by signInShown

    // Live-tender state, keyed per intent like the request model.
    val tender = remember(intent.id) { VerticalTenderModel(TenderKind.BOAT) }
    // Set when sign-in interrupted a tender, so the tender resumes after signing in.
    val tenderAfterSignInState = remember { mutableStateOf(false) }
    var tenderAfterSignIn by tenderAfterSignInState

    // Ignores dismissal while the request model is busy, so a swipe or scrim tap cannot close the
    // sheet mid-submit. invokeOnCompletion runs after the hide animation and also if the hide is
    // cancelled, so onDismiss is still called in both cases.
    fun close() {
        if (model.isBusy) return
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }

    // Pre-fill the traveller details from the saved profile once signed in.
    if (requestable) {
        // Keyed on Unit, so this runs once when the requestable branch enters composition. It does
        // nothing when signed out at that moment.
        LaunchedEffect(Unit) { prefill(graph, model) }
    }

    // Passing close as onDismissRequest sends swipe and scrim dismissals through the same busy
    // guard as the buttons.
    ModalBottomSheet(onDismissRequest = ::close, sheetState = sheetState, containerColor = BkColor.screen) {
        // verticalScroll keeps the form fields and buttons reachable when the keyboard or a long
        // summary leaves too little height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("sheet.bookingIntent")
                .verticalScroll(rememberScrollState())
                .padding(
                    start = BkCustomer.Spacing.page,
                    top = BkCustomer.Spacing.s,
                    end = BkCustomer.Spacing.page,
                    bottom = BkCustomer.Spacing.l,
                ),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.booking_intent_title),
                style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.semantics { heading() }.testTag("bookingIntent.sheetTitle"),
            )

            // Only the Sent phase switches to the confirmation; every other phase keeps showing
            // the summary and, if requestable, the form.
            when (val phase = model.phase) {
                is BoatRequestModel.Phase.Sent -> {
                    Sent(phase, operatorName, strings)
                    // Opens the account trips route first, then closes the sheet.
                    BkPrimaryButton(
                        text = stringResource(R.string.booking_request_go_trips),
                        onClick = {
                            graph.router.open(AccountRoute.Trips)
                            close()
                        },
                        modifier = Modifier.testTag("bookingIntent.goTrips"),
                    )
                    BkGhostButton(
                        text = stringResource(R.string.tours_short_done),
                        onClick = ::close,
                        modifier = Modifier.testTag("bookingIntent.done"),
                    )
                }
                else -> {
                    Summary(intent)
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Info,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = BkColor.muted,
                        )
                        // A requestable intent gets the request note, which may name the operator;
                        // any other intent gets the message BookingIntents builds for it.
                        Text(
                            text = if (requestable) RequestCopy.note(strings, operatorName)
                            else BookingIntents.message(intent, strings),
                            modifier = Modifier.weight(1f).testTag("bookingIntent.message"),
                            style = TextStyle(color = BkColor.muted, fontSize = 15.sp, lineHeight = 21.sp),
                        )
                    }
                    // The form, error text and both actions exist only for a requestable intent;
                    // the else branch offers a plain OK that closes.
                    if (requestable) {
                        RequestTextField(
                            label = stringResource(R.string.tours_short_name),
                            value = model.name,
                            onChange = { model.name = it },
                            placeholder = stringResource(R.string.tours_short_name_ph),
                            tag = "bookingIntent.name",
                            keyboard = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Words,
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Text,
                            ),
                        )
                        RequestTextField(
                            label = stringResource(R.string.tours_short_whatsapp),
                            value = model.phone,
                            onChange = { model.phone = it },
                            placeholder = stringResource(R.string.tours_short_phone_ph),
                            tag = "bookingIntent.phone",
                            keyboard = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        )
                        // Shows the validation error set by submit or startTender, or any error
                        // the models set; it is cleared only where code assigns null.
                        model.error?.let {
                            Text(
                                it,
                                style = TextStyle(color = BkCustomer.Colors.dangerInk, fontSize = 14.sp),
                                modifier = Modifier.testTag("bookingIntent.error"),
                            )
                        }
                        // Read once for the label and for disabling the tender button. The request
                        // onClick re-reads model.isBusy and tender.busy at tap time, so taps while
                        // either action is running are dropped.
                        val busy = model.isBusy
                        BkPrimaryButton(
                            text = stringResource(
                                if (busy) R.string.booking_request_sending else R.string.booking_request_cta,
                            ),
                            onClick = {
                                if (!model.isBusy && !tender.busy) scope.launch { submit(model, graph, signInShown) }
                            },
                            modifier = Modifier.testTag("bookingIntent.request"),
                        )
                        // Alternative to the request: a live tender on the same details.
                        VerticalTenderButton(
                            model = tender,
                            enabled = !busy,
                            onClick = { scope.launch { startTender(model, graph, tender, strings, ::close, tenderAfterSignInState, signInShown) } },
                        )
                    } else {
                        // Non-requestable intents end here: OK goes through close, like a swipe.
                        BkPrimaryButton(
                            text = stringResource(R.string.common_ok),
                            onClick = ::close,
                            modifier = Modifier.testTag("bookingIntent.ok"),
                        )
                    }
                }
            }
        }
    }

    // Signed-out actions go through sign-in, then resume the pending tender or request.
    SignInEntry(
        visible = showSignInEntry,
        context = SignInContext.Sheet,
        // SignInEntry calls onDismiss before onFinished after a sign-in too, so only a sign-in left
        // without a session drops the pending tender.
        onDismiss = { showSignInEntry = false; if (!graph.session.isSignedIn) tenderAfterSignIn = false },
        onFinished = {
            scope.launch {
                // The tender flag is cleared before startTender runs, so a second sign-in does not
                // repeat the tender. Any other sign-in from this sheet resumes submit.
                when {
                    tenderAfterSignIn -> { tenderAfterSignIn = false; startTender(model, graph, tender, strings, ::close, tenderAfterSignInState, signInShown) }
                    else -> submit(model, graph, signInShown)
                }
            }
        },
    )
}

/**
 * Pre-fills the traveller details from the saved profile once signed in; signed out it does
 * nothing.
 */
internal suspend fun prefill(graph: AppGraph, request: BoatRequestModel) {
    if (!graph.session.isSignedIn) return
    // Uses the profile already cached on graph.account first, otherwise fetches it and stores it
    // for later. CancellationException is rethrown so cancellation is not swallowed as a failed
    // fetch. Any other failure yields null and leaves the fields as typed.
    val profile = graph.account.profile ?: try {
        graph.accountApi.profile().also { graph.account.profile = it }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
    if (profile != null) request.prefill(profile)
}

/**
 * Validation runs before the sign-in check, so an incomplete form shows its error instead of
 * prompting sign-in. The two graph APIs serve as the drafting and requesting interfaces that
 * request.submit takes. A needed sign-in raises signInShown.
 */
internal suspend fun submit(request: BoatRequestModel, graph: AppGraph, signInShown: MutableState<Boolean>) {
    request.validationError()?.let { request.error = it; return }
    // Returns without submitting; because tenderAfterSignIn stays false, a later successful
    // sign-in calls submit again, which re-validates first.
    if (!graph.session.isSignedIn) { signInShown.value = true; return }
    try {
        request.submit(graph.api, graph.accountApi)
    } catch (_: ApiError.Unauthorized) {
        // Credentials no longer valid: ask to sign in again.
        signInShown.value = true
    }
}

/** Starts a live tender on the same details as the request, then opens its offers. */
internal suspend fun startTender(
    request: BoatRequestModel,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    close: () -> Unit,
    tenderAfterSignIn: MutableState<Boolean>,
    signInShown: MutableState<Boolean>,
) {
    // Same validation gate as submit, so both actions reject the same incomplete details.
    request.validationError()?.let { request.error = it; return }
    if (!graph.session.isSignedIn) {
        signInShown.value = true
        // Records that the pending action is a tender, so onFinished calls startTender rather than
        // submit.
        tenderAfterSignIn.value = true
        return
    }
    // Returns silently, with no error set, when no checkout item is built or the phone cannot be
    // turned into E.164 form.
    val item = request.checkoutItem() ?: return
    val e164 = TourRequestRules.e164(request.phone) ?: return
    // Clears any error left from an earlier attempt before the tender starts.
    request.error = null
    try {
        // A null id means no tender was started and the sheet stays open. Otherwise the router
        // gets the offers route with the id and the boat kind's wire value, then the sheet closes.
        // close is not blocked here, because only the tender model is busy, not the request model.
        val kid = tender.start(graph.transferLive, item, request.name, e164, strings = strings) ?: return
        graph.router.tender = TenderOffersRoute(kid, TenderKind.BOAT.wire)
        close()
    } catch (_: ApiError.Unauthorized) {
        signInShown.value = true
        tenderAfterSignIn.value = true
    }
}

/** Confirmation shown once the request is sent. */
@Composable
private fun Sent(sent: BoatRequestModel.Phase.Sent, operatorName: String?, strings: Strings) {
    // Centred confirmation: status icon, title, body text and, when present, the request
    // reference.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = BkCustomer.Spacing.m),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 48dp circle tinted with the ok colour at 12% alpha sits behind the 22dp icon.
        Box(
            modifier = Modifier.size(48.dp).background(BkColor.ok.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Schedule, contentDescription = null, modifier = Modifier.size(22.dp), tint = BkColor.ok)
        }
        Text(
            text = stringResource(R.string.booking_request_sent_title),
            style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() }.testTag("bookingIntent.sentTitle"),
        )
        // The host name from the Sent phase takes precedence; operatorName is used only when that
        // is null.
        Text(
            text = RequestCopy.sentBody(strings, sent.hostName ?: operatorName, sent.respondBy),
            style = TextStyle(color = BkColor.ink, fontSize = 16.sp, lineHeight = 22.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("bookingIntent.sent"),
        )
        // An empty reference hides the reference line entirely.
        if (sent.ref.isNotEmpty()) {
            Text(
                strings.get(R.string.tours_short_ref, sent.ref),
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.testTag("bookingIntent.ref"),
            )
        }
    }
}

/**
 * Card with the intent title, then one icon line for each detail BookingIntents returns as
 * non-null. A separator and the price row always follow, so an intent with no details still shows
 * title and price.
 */
@Composable
private fun Summary(intent: BookingIntent) {
    // Fetches its own strings rather than taking them as a parameter, unlike Sent.
    val strings = rememberStrings()
    BkCustomerCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                BookingIntents.title(intent),
                style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.semantics { heading() }.testTag("bookingIntent.title"),
            )
            BookingIntents.optionLine(intent)?.let { Line(Icons.Outlined.Sailing, it, "bookingIntent.option") }
            BookingIntents.whenLine(intent, strings)?.let { Line(Icons.Outlined.CalendarMonth, it, "bookingIntent.when") }
            BookingIntents.whoLine(intent, strings)?.let { Line(Icons.Outlined.Group, it, "bookingIntent.who") }
            BookingIntents.vehicleLine(intent, strings)?.let { Line(Icons.Outlined.DirectionsCar, it, "bookingIntent.vehicle") }
            BookingIntents.deliveryLine(intent, strings)?.let { Line(Icons.Outlined.LocalShipping, it, "bookingIntent.delivery") }
            BkSeparator()
            Price(BookingIntents.price(intent, strings))
        }
    }
}

/**
 * The fixed 22dp box centres the 18dp icon, so the text of every summary line starts at the same x
 * position whatever the icon's shape.
 */
@Composable
private fun Line(icon: ImageVector, text: String, tag: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.width(22.dp), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = BkColor.azure)
        }
        Text(
            text,
            style = TextStyle(color = BkColor.ink, fontSize = 16.sp),
            modifier = Modifier.testTag(tag),
        )
    }
}

/** The intent's price, or the on-request note when it has none. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Price(leading: BarLeading) {
    // mergeDescendants makes screen readers treat the amount and caption, or the on-request texts,
    // as one element; both branches share this tag.
    val modifier = Modifier.testTag("bookingIntent.price").semantics(mergeDescendants = true) {}
    val captionStyle = TextStyle(color = BkColor.muted, fontSize = 14.sp)
    // BarLeading.Price carries an amount and an optional caption; Request is matched without `is`,
    // as a single object.
    when (leading) {
        is BarLeading.Price -> {
            // FlowRow moves the caption to the next row when it does not fit. alignByBaseline
            // keeps the 22sp amount and the 14sp caption on one text baseline.
            FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    leading.price.amount,
                    modifier = Modifier.alignByBaseline(),
                    style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
                )
                // With no caption, only the amount is shown.
                leading.price.caption?.let {
                    Text(it, modifier = Modifier.alignByBaseline(), style = captionStyle)
                }
            }
        }
        // Shown when the intent has no price: the on-request label in amber, then the
        // confirmation-time caption.
        BarLeading.Request -> {
            FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    stringResource(R.string.product_on_request),
                    modifier = Modifier.alignByBaseline(),
                    style = TextStyle(
                        color = BkCustomer.Colors.amberText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                // A caption-styled dot separates the two on-request texts and is baseline-aligned
                // like them.
                Text("·", modifier = Modifier.alignByBaseline(), style = captionStyle)
                Text(
                    stringResource(R.string.product_confirmed_24h),
                    modifier = Modifier.alignByBaseline(),
                    style = captionStyle,
                )
            }
        }
    }
}
