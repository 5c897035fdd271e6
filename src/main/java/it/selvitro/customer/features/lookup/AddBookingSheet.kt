/*
 * Shows the sheet where the user adds a booking by reference and contact. When visible, the host
 * wraps the content in LookupSheet. The content then shows exactly one of three screens, in this
 * order: the coordinator's claim list, the email-code screen, or the form. AddBookingModel holds
 * the typed fields and the current state. The form and Outcome render that state, and the primary
 * action branches on it: submit, send an email code, or open a phone-verification sheet drawn on
 * top. A Claimed model state, or a coordinator that reaches Done, reports back once through
 * onClaimed.
 */
package it.selvitro.customer.features.lookup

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.api.AccountApiContract
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.BkStatusPill
import it.selvitro.customer.design.PillTone
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.AuthErrorLine
import it.selvitro.customer.features.auth.ClaimBookingsScreen
import it.selvitro.customer.features.auth.EmailCodeFailure
import it.selvitro.customer.features.auth.EmailCodeScreen
import it.selvitro.customer.features.auth.PostSignInCoordinator
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.onMain
import kotlinx.coroutines.launch

/**
 * Public entry point; it passes null for debug, so the host runs without seeded fields or
 * auto-run.
 */
@Composable
fun AddBookingSheet(
    visible: Boolean,
    api: AccountApiContract,
    onClaimed: (String?) -> Unit,
    onCancel: () -> Unit,
) = AddBookingSheetHost(visible, api, onClaimed, onCancel, null)

/**
 * Renders nothing while hidden; otherwise it hosts the add-booking content in a LookupSheet that
 * dismisses through onCancel.
 */
@Composable
fun AddBookingSheetHost(
    visible: Boolean,
    api: AccountApiContract,
    onClaimed: (String?) -> Unit,
    onCancel: () -> Unit,
    debug: LookupDebug?,
) {
    // Returning early drops the content from composition, so the remembered model and local state
    // are discarded when hidden and start fresh on the next open.
    if (!visible) return
    // "add.sheet" takes the position that the phone sheet below passes by name as testTag.
    LookupSheet(onCancel, "add.sheet") {
        AddBookingContent(api, onClaimed, onCancel, debug)
    }
}

/**
 * Owns the local navigation state that picks which screen is shown, and wires the form's actions
 * to the model, the email-code flow, the phone sheet and the claim coordinator.
 */
@Composable
private fun AddBookingContent(
    api: AccountApiContract,
    onClaimed: (String?) -> Unit,
    onCancel: () -> Unit,
    debug: LookupDebug?,
) {
    val strings = rememberStrings()
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    // The model is keyed on api, so a different api instance rebuilds it and loses typed fields
    // and state; debug values are copied in only once, at creation.
    val model = remember(api) { AddBookingModel(api).also { m ->
        debug?.let { m.ref = it.ref; m.contact = it.contact }
    } }
    // Holds the address the code went to and an optional send-failure message; a non-null value
    // replaces the form with EmailCodeScreen.
    var emailCode by remember { mutableStateOf<Pair<String, EmailCodeFailure?>?>(null) }
    // True only while requestEmailCode runs, so the button shows busy before the model's state
    // changes.
    var sendingCode by remember { mutableStateOf(false) }
    // A non-null value opens the phone sheet. claimsPreview is true when verifying to claim the
    // previewed booking, and false for the not-found fallback.
    var phoneRequest by remember { mutableStateOf<PhoneRequest?>(null) }
    // Set only after followUpClaim finishes; once non-null it takes over the content ahead of
    // everything else.
    var claimFollowUp by remember { mutableStateOf<PostSignInCoordinator?>(null) }

    // Lets the effects below call the latest onClaimed even though their keys stay the same when
    // the caller passes a new lambda.
    val currentOnClaimed by rememberUpdatedState(onClaimed)
    val state = model.state
    if (state is AddBookingModel.State.Claimed) {
        // Keyed on the Claimed instance, so the callback fires once per claim and passes the trip
        // ref, or null when there is no trip.
        LaunchedEffect(state) { currentOnClaimed(state.trip?.ref) }
    }

    // Debug runs start the add flow as soon as the sheet opens.
    if (debug?.autoRun == true) {
        // Keyed on model, so auto-run starts once per model rather than on every recomposition.
        LaunchedEffect(model) { onMain { model.check() } }
    }

    // The elvis chain works because the composable calls return Unit, which is non-null: a set
    // coordinator stops the chain, and otherwise emailCode is tried, then the form.
    claimFollowUp?.let { coord ->
        val step = coord.step
        if (step is PostSignInCoordinator.Step.Done) {
            // The coordinator path reports completion without a specific booking ref.
            LaunchedEffect(step) { currentOnClaimed(null) }
        }
        // Only the ClaimList step carries trips; any other step shows an empty list.
        val trips = (step as? PostSignInCoordinator.Step.ClaimList)?.trips.orEmpty()
        ClaimBookingsScreen(trips, coord.bookedWith, coord, false)
    } ?: emailCode?.let { (email, sendFailure) ->
        BackHandler(false) { emailCode = null }
        // Keying on the address resets the code screen's internal state whenever a different
        // address is used.
        key(email) {
            // onVerify and onResend return null on success, or a failure mapped to text through
            // PostSignInCoordinator.
            EmailCodeScreen(
                email = email, length = 6, minutes = model.codeMinutes,
                looksForBookings = false,
                verify = { code -> onMain { model.confirmEmailCode(code) }
                    ?.let { PostSignInCoordinator.codeFailure(it, strings) } },
                resend = { onMain { model.sendEmailCode() }?.let { PostSignInCoordinator.sendFailure(it, strings) } },
                onBack = { emailCode = null },
                onChangeEmail = { emailCode = null },
                initialFailure = sendFailure,
            )
        }
    } ?: Form(
        model = model,
        busy = model.state == AddBookingModel.State.Checking || sendingCode,
        onCancel = onCancel,
        onPrimary = {
            when (val s = model.state) {
                is AddBookingModel.State.Preview -> when (s.needs) {
                    // A preview that needs no verification is submitted directly.
                    null -> scope.launch { onMain { model.confirm() } }
                    is AddBookingModel.Verification.Email -> {
                        // Without a checked contact, the lambda returns without sending a code.
                        val contact = model.checkedContact ?: return@Form
                        // Set before launching so the busy indicator shows at once.
                        sendingCode = true
                        scope.launch {
                            // The code screen opens whether or not sending failed; a failure is
                            // shown on it as sendFailure.
                            val fail = onMain { model.sendEmailCode() }
                            sendingCode = false
                            emailCode = contact to fail?.let { PostSignInCoordinator.sendFailure(it, strings) }
                        }
                    }
                    is AddBookingModel.Verification.Phone ->
                        phoneRequest = PhoneRequest(prefill = model.checkedContact, claimsPreview = true)
                }
                else -> scope.launch { onMain { model.check() } }
            }
        },
        onVerifyPhone = {
            phoneRequest = PhoneRequest(prefill = phonePrefill(model.contact), claimsPreview = false)
        },
    )

    // Drawn after the main content so the phone sheet sits on top of whichever screen is active.
    phoneRequest?.let { req ->
        LookupSheet(onDismiss = { phoneRequest = null }, tag = "phone.sheet") {
            // On success the profile is stored and the sheet closed. A preview claim then
            // refreshes the model's contact. Otherwise, claimable bookings start the coordinator,
            // and with none the verified phone is copied into the contact field.
            PhoneVerifySheet(
                api = api, prefill = req.prefill,
                onVerified = { traveler, claimable ->
                    graph.account.profile = traveler
                    phoneRequest = null
                    if (req.claimsPreview) {
                        scope.launch { onMain { model.confirm() } }
                    } else {
                        when {
                            claimable.isNotEmpty() -> {
                                // Built per verification with the sheet sign-in context;
                                // refreshTrips reloads trips through the app graph.
                                val coord = PostSignInCoordinator(
                                    api = api, account = graph.account, context = SignInContext.Sheet,
                                    locale = graph.appState.locale,
                                    reloadTrips = { graph.tripsLoader.trips() },
                                )
                                // claimFollowUp is assigned only after followUpClaim returns, so
                                // the claim screen appears with its step already advanced.
                                scope.launch {
                                    onMain { coord.phoneVerified(traveler, claimable) }
                                    claimFollowUp = coord
                                }
                            }
                            else -> traveler.phone?.let { model.contact = it; model.fieldsEdited() }
                        }
                    }
                },
                onCancel = { phoneRequest = null },
            )
        }
    }
}

// Reuse the typed contact as the phone prefill only when it isn't an email address.
private fun phonePrefill(contact: String): String? {
    val trimmed = contact.trim()
    return trimmed.takeIf { it.isNotEmpty() && !trimmed.contains('@') }
}

/**
 * Renders the reference and contact fields, the state outcome, the primary or not-found actions,
 * and the WhatsApp help row.
 */
@Composable
private fun Form(
    model: AddBookingModel, busy: Boolean, onCancel: () -> Unit,
    onPrimary: () -> Unit, onVerifyPhone: () -> Unit,
) {
    val strings = rememberStrings()
    val graph = LocalAppGraph.current
    val opener = rememberLinkOpener()
    val manager = LocalFocusManager.current
    val refFocus = remember { FocusRequester() }
    val contactFocus = remember { FocusRequester() }
    val state = model.state
    val notFound = state is AddBookingModel.State.NotFound
    val alreadyLinked = state == AddBookingModel.State.AlreadyLinked
    // Submitting requires both fields to hold non-blank text; whitespace alone does not count.
    val canSubmit = model.ref.isNotBlank() && model.contact.isNotBlank()

    // Clearing focus first hides the keyboard before the action changes the screen.
    fun primary() {
        manager.clearFocus()
        onPrimary()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("screen.addBooking")) {
        LookupColumn {
            Column {
                LookupSheetHeader(
                    cancelTitle = stringResource(R.string.add_cancel),
                    onCancel = onCancel,
                    title = stringResource(R.string.add_title),
                )
                Column(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = BkCustomer.Spacing.page + 4.dp)
                        .padding(top = BkCustomer.Spacing.l, bottom = BkCustomer.Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
                ) {
                    // The intro is hidden in the not-found state, where NotFoundCard explains the
                    // result instead.
                    if (!notFound) {
                        Text(
                            text = stringResource(R.string.add_intro),
                            modifier = Modifier.fillMaxWidth(),
                            style = TextStyle(color = BkColor.muted, fontSize = 16.sp,
                                textAlign = TextAlign.Center, lineHeight = 22.sp),
                        )
                    }
                    // Each edit also calls fieldsEdited on the model. The notFound flag marks the
                    // reference field as failed, and its keyboard action moves focus to the
                    // contact field.
                    LookupField(
                        LookupFieldKind.Reference, model.ref, { model.ref = it; model.fieldsEdited() },
                        false, notFound, refFocus,
                        { runCatching { contactFocus.requestFocus() } },
                    )
                    // The keyboard action on the contact field submits only when both fields are
                    // filled and the not-found actions are not showing.
                    LookupField(
                        LookupFieldKind.Contact, model.contact, { model.contact = it; model.fieldsEdited() },
                        false, false, contactFocus,
                        { if (canSubmit && !notFound) primary() },
                    )
                    Outcome(state, strings)
                    when {
                        // Not-found offers two actions: phone verification, which opens the phone
                        // sheet without the preview claim, and a retry that is busy only while
                        // Checking.
                        notFound -> {
                            val shape = RoundedCornerShape(BkRadius.button)
                            Box(
                                Modifier.fillMaxWidth().heightIn(min = 50.dp)
                                    .background(BkColor.card, shape)
                                    .border(1.2.dp, BkColor.ink, shape)
                                    .clickable(role = Role.Button, onClick = onVerifyPhone)
                                    .testTag("add.verify-phone"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    stringResource(R.string.notfound_verify_phone),
                                    style = TextStyle(color = BkColor.ink, fontSize = 16.sp,
                                        fontWeight = FontWeight.SemiBold),
                                )
                            }
                            BkPrimaryButton(
                                stringResource(R.string.notfound_try_again), { primary() },
                                Modifier.testTag("find.submit"),
                                state == AddBookingModel.State.Checking,
                            )
                        }
                        else -> BkPrimaryButton(
                            stringResource(R.string.add_cta), { if (canSubmit) primary() },
                            // Dimmed until both fields are filled.
                            Modifier.alpha(if (canSubmit) 1f else 0.45f).testTag("find.submit"),
                            busy, canSubmit,
                        )
                    }
                    BkSeparator(Modifier.padding(top = BkCustomer.Spacing.xs))
                    // The WhatsApp row's label changes, and it becomes enabled, only in the
                    // not-found and already-linked states.
                    val whatsappRes = if (notFound || alreadyLinked) R.string.notfound_whatsapp else R.string.find_whatsapp
                    LookupWhatsAppRow(
                        stringResource(whatsappRes), prominent = notFound || alreadyLinked,
                        onClick = {
                            val ref = model.ref.trim().uppercase()
                            opener.whatsapp(graph.appState.content?.support?.whatsappUrl,
                                if (ref.isEmpty()) strings.get(R.string.support_whatsapp_prefill)
                                else strings.get(R.string.find_whatsapp_prefill, ref))
                        },
                    )
                }
            }
        }
    }
}

/**
 * Maps each model state to its inline feedback below the fields.
 */
@Composable
private fun Outcome(state: AddBookingModel.State, strings: Strings) {
    when (state) {
        is AddBookingModel.State.Preview -> {
            // A preview shows the booking summary, plus a note on where verification goes when the
            // preview needs it.
            BookingSummaryCard(state.preview, SummaryStyle.Add)
            state.needs?.let { VerificationNote(it, strings) }
        }
        // Merged semantics let the icon and text read as one item for accessibility.
        AddBookingModel.State.AlreadyYours -> Row(
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.testTag("add.already-yours"),
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = BkColor.ok)
            Text(
                stringResource(R.string.add_already_yours),
                style = TextStyle(color = BkCustomer.Colors.okInk, fontSize = 16.sp,
                    fontWeight = FontWeight.Medium),
            )
        }
        // Already linked is shown as an amber warning pill.
        AddBookingModel.State.AlreadyLinked -> BkStatusPill(
            text = stringResource(R.string.add_already_linked), modifier = Modifier.testTag("add.already-linked"),
            tone = PillTone.Amber, icon = Icons.Outlined.WarningAmber,
            horizontalPadding = 10.dp, fontSize = 14.sp,
        )
        is AddBookingModel.State.NotFound -> NotFoundCard(state.ref, state.contact)
        is AddBookingModel.State.Failed ->
            AuthErrorLine(text = failureText(state.error, strings), tag = "add.error")
        // These states show no inline feedback; Claimed is handled by the effect in
        // AddBookingContent.
        AddBookingModel.State.Idle, AddBookingModel.State.Checking, is AddBookingModel.State.Claimed -> Unit
    }
}

/**
 * Offline and rate-limited errors get their own messages; every other ApiError falls back to the
 * generic message.
 */
private fun failureText(error: ApiError, strings: Strings) = when (error) {
    ApiError.Offline -> strings.get(R.string.system_offline_title)
    is ApiError.RateLimited -> strings.get(R.string.auth_error_rate_limited)
    else -> strings.get(R.string.auth_error_generic)
}

// Says where the verification goes (the phone or the email address), with the target in bold.
@Composable
private fun VerificationNote(verification: AddBookingModel.Verification, strings: Strings) {
    val isPhone = verification is AddBookingModel.Verification.Phone
    // The target is formatted into the template so it can then be found and bolded.
    val template = strings.get(if (isPhone) R.string.add_verify_phone else R.string.add_verify_email, verification.target)
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.testTag("add.verify-note"),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            if (isPhone) Icons.Outlined.Phone else Icons.Outlined.MailOutline, null,
            Modifier.padding(top = 2.dp).size(16.dp), tint = BkColor.muted,
        )
        Text(
            text = buildAnnotatedString {
                append(template)
                // Only the first occurrence is bolded. For example, a target of length 6 found at
                // index 10 is styled from 10 to 16; if the formatted text does not contain the
                // target verbatim, no bold is applied.
                template.indexOf(verification.target).let { i ->
                    if (i >= 0) addStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.SemiBold),
                        i, i + verification.target.length)
                }
            },
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkColor.muted, fontSize = 15.sp, lineHeight = 21.sp),
        )
    }
}
