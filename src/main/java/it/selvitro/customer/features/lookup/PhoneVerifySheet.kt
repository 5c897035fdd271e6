/*
 * Verifies a traveller's phone number in two steps: the traveller enters a number, then types a
 * code sent to it. On success, the profile and the claimable trips go to the caller.
 * PhoneVerifySheet owns a PhoneVerifyModel for the send, verify and state flow, and an
 * EmailCodeModel for the code boxes, the lock and the resend timer. A one-second clock state ties
 * the two together. The model's state chooses which step to draw: PhoneStep, CodeStep, an
 * unavailable notice with a WhatsApp fallback, or a spinner while the verified result is handed
 * off. phoneAutofill connects the number field to the platform's phone-number autofill.
 */
package it.selvitro.customer.features.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.api.AccountApiContract
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.WhatsAppGlyph
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.AuthErrorLine
import it.selvitro.customer.features.auth.CodeBoxes
import it.selvitro.customer.features.auth.EmailCodeFailure
import it.selvitro.customer.features.auth.EmailCodeModel
import it.selvitro.customer.features.auth.LinkButton
import it.selvitro.customer.features.auth.onMain
import it.selvitro.customer.features.auth.SignInCopy

import java.time.Instant

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shown only while the number field is exactly empty; it is drawn behind the field and is never
 * written into model.phone.
 */
private const val PHONE_PLACEHOLDER = "+49 123 456 7890"

/**
 * Verifies the traveller with a code sent to their phone. On success
 * [onVerified] receives the profile and the claimable trips.
 *
 * With [autoSend] the code is sent to the prefilled number on first
 * composition instead of waiting for the traveller to tap send.
 */
@Composable
fun PhoneVerifySheet(
    api: AccountApiContract,
    prefill: String?,
    onVerified: (TravelerProfile, List<TripSummary>) -> Unit,
    onCancel: () -> Unit,
    autoSend: Boolean = false,
) {
    val strings = rememberStrings()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val linkOpener = rememberLinkOpener()
    val graph = LocalAppGraph.current

    // Keyed on api, so a new api gets a fresh model. The prefill is copied in only when the model
    // is created, so a later change to prefill with the same api does not reach the field.
    val model = remember(api) {
        PhoneVerifyModel(api).apply { phone = prefill.orEmpty() }
    }
    // The 6 matches the digit count passed to the phone_body text in PhoneStep, so the
    // instructions and the number of boxes agree.
    val codeModel = remember { EmailCodeModel(6) }
    // Ticking clock for the resend and lock countdowns.
    val now = remember { mutableStateOf(Instant.now()) }
    // Holds the free text of an EmailCodeFailure.Message. Sending, verifying and changing the
    // number all clear it.
    val codeError = remember { mutableStateOf<String?>(null) }
    // Set when a verify attempt maps to EmailCodeFailure.Offline. Cleared on the same paths as
    // codeError.
    val offline = remember { mutableStateOf(false) }
    // Kept current so the LaunchedEffect below always hands off to the
    // latest callback.
    val latestOnVerified = rememberUpdatedState(onVerified)

    suspend fun sendCode() = sendCode(focusManager, model, codeModel, codeError, offline, now)

    // Guarded by canSubmit, so the button and the completed code boxes can both call this. Returns
    // without effect when the code is not ready.
    fun verifyCode() {
        if (!codeModel.canSubmit) return
        codeModel.beginVerifying()
        codeError.value = null
        offline.value = false
        // The code is captured before launching, so edits made while the request is in flight do
        // not change what is verified.
        val typed = codeModel.code
        scope.launch {
            val error = onMain { model.confirm(typed) }
            // Runs on success and failure alike, before the error is examined, so the boxes always
            // leave the verifying phase.
            codeModel.endVerifying()
            // A null error means success. Moving to the next step is left to the Verified check
            // below, not done here.
            if (error == null) return@launch
            // codeFailure turns the raw error into one of five outcomes, each routed to a
            // different place: the code model, the offline flag or codeError.
            when (val failure = PhoneVerifyModel.codeFailure(error, strings)) {
                // Counts a wrong code against the code model, with the time of the attempt.
                EmailCodeFailure.Invalid -> codeModel.recordFailure(Instant.now())
                is EmailCodeFailure.Locked -> {
                    // Locks entry for the returned number of seconds. The clock is refreshed so
                    // the locked state renders without waiting for a tick.
                    codeModel.lock(failure.seconds, Instant.now())
                    now.value = Instant.now()
                }
                is EmailCodeFailure.LockedNeedsNewCode -> {
                    // Same as the plain lock, but the extra true marks the lock as one that needs
                    // a fresh code. CodeStep reads this through needsNewCode.
                    codeModel.lock(failure.seconds, Instant.now(), true)
                    now.value = Instant.now()
                }
                // Only the offline flag changes here. The typed code and the model's failure
                // record stay as they were.
                EmailCodeFailure.Offline -> offline.value = true
                is EmailCodeFailure.Message -> codeError.value = failure.text
            }
        }
    }

    // Ticks the clock once a second and releases an expired lock.
    LaunchedEffect(codeModel) {
        // codeModel is remembered without a key, so this loop starts once and runs until the sheet
        // leaves composition, which cancels it during delay.
        while (true) {
            delay(1000)
            now.value = Instant.now()
            // Uses the value just ticked, so the unlock decision and the rendered countdown come
            // from the same instant.
            codeModel.unlockIfExpired(now.value)
        }
    }

    // A prefilled number is sent straight away.
    if (autoSend) {
        // Keyed on the model, so it sends once per model instance. A new api creates a new model
        // and sends again, and turning autoSend on later sends when that effect first enters
        // composition.
        LaunchedEffect(model) {
            sendCode()
        }
    }

    // Advance only on a real success, via a state-keyed effect — never in the
    // render pass or a button action, so it fires once per verified state.
    val state = model.state
    if (state is PhoneVerifyModel.State.Verified) {
        LaunchedEffect(state) {
            // Reading through latestOnVerified means a callback swapped in by recomposition is the
            // one invoked, without restarting the effect.
            latestOnVerified.value(state.profile, state.claimable)
        }
    }

    // The whole sheet scrolls vertically, so the code step and its messages stay reachable when
    // the keyboard takes space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag("screen.phoneVerify"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LookupColumn {
            Column {
                // Cancel is always shown in the header, whatever step the model is in.
                LookupSheetHeader(stringResource(R.string.add_cancel), onCancel)

                // Adds 4dp to the standard page spacing on both sides of the content.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = BkCustomer.Spacing.page + 4.dp)
                        .padding(top = BkCustomer.Spacing.xl, bottom = BkCustomer.Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
                    horizontalAlignment = Alignment.Start,
                ) {
                    val title = stringResource(R.string.phone_title)
                    // Marked as a heading so screen readers can jump to the sheet's title.
                    Text(
                        text = title,
                        modifier = Modifier
                            .semantics(mergeDescendants = false) { this.heading() }
                            .testTag("phone.title"),
                        style = TextStyle(
                            color = BkColor.ink,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 36.sp,
                        ),
                    )

                    // Only CodeSent, Unavailable and Verified get their own views. Every other
                    // state, including Sending, InvalidPhone and Failed, stays on PhoneStep, which
                    // draws those states itself.
                    when (state) {
                        is PhoneVerifyModel.State.CodeSent -> CodeStep(
                            target = state.target,
                            code = codeModel,
                            now = now.value,
                            minutes = model.codeMinutes,
                            offline = offline.value,
                            codeError = codeError.value,
                            onComplete = { verifyCode() },
                            onResend = { scope.launch { sendCode() } },
                            onChange = {
                                codeModel.setCode("")
                                codeError.value = null
                                offline.value = false
                                model.changeNumber()
                            },
                        )
                        // The WhatsApp URL comes from loaded app content and may be null; it is
                        // passed through unchanged together with a prefilled support message.
                        PhoneVerifyModel.State.Unavailable -> Unavailable(
                            onWhatsApp = {
                                linkOpener.whatsapp(
                                    graph.appState.content?.support?.whatsappUrl,
                                    strings.get(R.string.support_whatsapp_prefill),
                                )
                            },
                        )
                        is PhoneVerifyModel.State.Verified -> Box(
                            modifier = Modifier.fillMaxWidth().padding(top = BkCustomer.Spacing.xl),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Shown only for the short moment between reaching Verified and the
                            // caller reacting to onVerified.
                            CircularProgressIndicator(
                                color = BkColor.azure,
                                modifier = Modifier.testTag("phone.verified"),
                            )
                        }
                        else -> PhoneStep(model = model, onSend = {
                            scope.launch { sendCode() }
                        })
                    }
                }
            }
        }
    }
}

// --- Phone → code ------------------------------------------------------------

@Composable
private fun PhoneStep(model: PhoneVerifyModel, onSend: () -> Unit) {
    // Reads model.state and model.phone directly, so the field, the border, the errors and the
    // send button all follow the model on recomposition.
    val s = rememberStrings()
    val state = model.state
    val rejected = state == PhoneVerifyModel.State.InvalidPhone
    val sending = state == PhoneVerifyModel.State.Sending
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val label = stringResource(R.string.phone_label)
    val fieldShape = RoundedCornerShape(BkCustomer.Radius.tile)
    // A blank entry, such as only spaces, cannot be sent, and neither can a second send while one
    // is in flight. The keyboard's send action uses the same check as the button.
    val canSend = !sending && model.phone.isNotBlank()

    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l)) {
        Text(
            text = s.get(R.string.phone_body, 6),
            style = TextStyle(color = BkColor.muted, fontSize = 16.sp, lineHeight = 22.sp),
        )

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = label,
                style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
            // A rejected number takes priority over focus: danger colour at 1.5dp, then azure at
            // 1.5dp when focused, otherwise line2 at 1dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp)
                    .background(BkColor.card, fieldShape)
                    .border(
                        width = if (rejected || focused) 1.5.dp else 1.dp,
                        color = if (rejected) BkColor.danger else if (focused) BkColor.azure else BkColor.line2,
                        shape = fieldShape,
                    )
                    .padding(horizontal = BkCustomer.Spacing.l),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Uses isEmpty, not isBlank, so typing a single space already hides the
                // placeholder.
                if (model.phone.isEmpty()) {
                    Text(
                        text = PHONE_PLACEHOLDER,
                        style = TextStyle(color = BkColor.faint, fontSize = 18.sp),
                    )
                }
                // Phone keypad, and the system can autofill a saved number.
                BasicTextField(
                    value = model.phone,
                    onValueChange = { model.phone = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .phoneAutofill { model.phone = it }
                        .focusRequester(focusRequester)
                        .onFocusChanged { focused = it.isFocused }
                        .semantics { contentDescription = label }
                        .testTag("phone.field"),
                    singleLine = true,
                    textStyle = TextStyle(color = BkColor.ink, fontSize = 18.sp),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Send,
                    ),
                    keyboardActions = KeyboardActions(onSend = { if (canSend) onSend() }),
                    cursorBrush = SolidColor(BkColor.azure),
                    decorationBox = { innerTextField -> innerTextField() },
                )
            }
        }

        when {
            // Only one error line appears. An invalid number is checked before a failed send,
            // whose error text comes from sendErrorMessage.
            rejected -> AuthErrorLine(stringResource(R.string.phone_invalid), tag = "phone.error")
            state is PhoneVerifyModel.State.Failed -> AuthErrorLine(
                PhoneVerifyModel.sendErrorMessage(state.error, s),
                tag = "phone.error",
            )
        }

        // Faded to 0.45 only when the button is disabled and not sending, so the spinner keeps
        // full opacity during a send.
        BkIconButton(
            contentDescription = stringResource(R.string.phone_send),
            look = IconButtonLook.Primary,
            onClick = onSend,
            modifier = Modifier.alpha(if (!canSend && !sending) 0.45f else 1f).testTag("phone.send"),
            height = 52.dp,
            enabled = canSend,
        ) {
            // The spinner replaces the glyph only while the state is Sending.
            if (sending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                WhatsAppGlyph(size = 22.dp, tint = Color.White)
            }
        }
    }
}

/**
 * Shown when phone verification cannot be offered. It gives an information card and a WhatsApp
 * button whose action comes from the caller.
 */
@Composable
private fun Unavailable(onWhatsApp: () -> Unit) {
    val cardShape = RoundedCornerShape(BkCustomer.Radius.card)
    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l)) {
        // Merging descendants makes the icon and the text read as one item. The icon has no
        // description of its own.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(BkColor.card, cardShape)
                .border(1.dp, BkColor.line, cardShape)
                .padding(BkCustomer.Spacing.l)
                .semantics(mergeDescendants = true) {}
                .testTag("phone.unavailable"),
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        ) {
            Icon(
                Icons.Outlined.Info,
                contentDescription = null,
                tint = BkColor.azure,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = stringResource(R.string.phone_unavailable),
                modifier = Modifier.weight(1f),
                style = TextStyle(color = BkColor.ink, fontSize = 16.sp, lineHeight = 22.sp),
            )
        }
        // Uses the ok colours in an outline look, unlike the primary send button on the number
        // step.
        BkIconButton(
            contentDescription = stringResource(R.string.notfound_whatsapp),
            look = IconButtonLook.Outline(BkCustomer.Colors.okInk, BkColor.ok),
            onClick = onWhatsApp,
            modifier = Modifier.testTag("phone.whatsapp"),
            height = 50.dp,
            radius = 12.dp,
        ) {
            WhatsAppGlyph(size = 20.dp, tint = BkCustomer.Colors.okInk)
        }
    }
}

// --- Code step ---------------------------------------------------------------

@Composable
private fun CodeStep(
    target: String,
    code: EmailCodeModel,
    now: Instant,
    minutes: Int,
    offline: Boolean,
    codeError: String?,
    onComplete: () -> Unit,
    onResend: () -> Unit,
    onChange: () -> Unit,
) {
    val s = rememberStrings()
    // Either the time-based check or the phase alone is enough to treat the code entry as locked.
    val locked = code.isLocked(now) || code.phase is EmailCodeModel.Phase.Locked
    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l)) {
        // The number inside the sentence is emphasised.
        val sentText = s.get(R.string.phone_code_sent, target)
        // If the localised sentence does not contain the target verbatim, indexOf returns -1 and
        // the text is shown unstyled. If the target appears more than once, only the first
        // occurrence is emphasised.
        val targetStart = sentText.indexOf(target)
        val emphasized = buildAnnotatedString {
            append(sentText)
            if (targetStart >= 0) {
                // The span covers exactly the target. For example, a target starting at index 13
                // with length 12 styles indices 13 to 25, end exclusive.
                addStyle(
                    SpanStyle(color = BkColor.ink, fontWeight = FontWeight.SemiBold),
                    targetStart,
                    targetStart + target.length,
                )
            }
        }
        Text(
            text = emphasized,
            modifier = Modifier.testTag("phone.sent-to"),
            style = TextStyle(color = BkColor.muted, fontSize = 16.5.sp, lineHeight = 22.sp),
        )

        // The completion callback goes through verifyCode's canSubmit guard, so a completed code
        // cannot start a second request while one is running.
        CodeBoxes(code, { onComplete() })

        // A lock takes precedence over the other messages.
        when {
            // Checked in order: a lock, then a request for a new code, then an invalid code. When
            // none apply, the sheet shows how many minutes the code stays valid.
            locked -> AuthErrorLine(stringResource(R.string.auth_code_locked), tag = "phone.locked")
            code.needsNewCode -> AuthErrorLine(
                stringResource(R.string.auth_code_request_new),
                tag = "phone.request-new",
            )
            code.phase == EmailCodeModel.Phase.Invalid ->
                AuthErrorLine(stringResource(R.string.auth_code_invalid), tag = "phone.invalid-code")
            else -> Text(
                text = SignInCopy.validFor(minutes, s),
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(color = BkColor.muted, fontSize = 15.sp, textAlign = TextAlign.Center),
            )
        }
        // These two lines are independent of the when above, so they can appear together with a
        // lock or invalid-code message.
        if (offline) AuthErrorLine(stringResource(R.string.system_offline_title), tag = "phone.offline")
        if (codeError != null) AuthErrorLine(codeError, tag = "phone.code-error")

        // Only a lock disables the button. Taps at other times are ignored unless canSubmit holds,
        // and the button shows loading during Verifying.
        BkPrimaryButton(
            text = stringResource(R.string.auth_code_verify),
            onClick = { if (code.canSubmit) onComplete() },
            loading = code.phase == EmailCodeModel.Phase.Verifying,
            enabled = !locked,
            modifier = Modifier.alpha(if (locked) 0.45f else 1f).testTag("phone.verify"),
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The countdown is hidden after an invalid code or when a new code is needed. For
            // example, with 12 seconds left and phase Invalid, the resend link shows at once.
            val wait = code.resendSecondsLeft(now)
            if (wait > 0 && code.phase != EmailCodeModel.Phase.Invalid && !code.needsNewCode) {
                Text(
                    text = SignInCopy.resendIn(wait, s),
                    modifier = Modifier.testTag("phone.resend-in"),
                    style = TextStyle(
                        color = BkColor.muted,
                        fontSize = 15.sp,
                        fontFeatureSettings = "tnum",
                        textAlign = TextAlign.Center,
                    ),
                )
            } else {
                // Leads to sendCode through the parent, which resets the code boxes and restarts
                // the timer only if the resend succeeds.
                LinkButton(stringResource(R.string.auth_code_resend), "phone.resend", onResend)
            }
            // The parent clears the typed code and the error flags before calling changeNumber, so
            // nothing stale carries back to the number step.
            LinkButton(stringResource(R.string.phone_change), "phone.change", onChange)
        }
    }
}

// --- Autofill ----------------------------------------------------------------

/**
 * Registers [onFill] as the autofill handler for [AutofillType.PhoneNumber]
 * and requests autofill while the field is focused.
 */
private fun Modifier.phoneAutofill(onFill: (String) -> Unit): Modifier = composed {
    // Keeps the node, which is created once, forwarding to the newest onFill when the caller
    // passes a new lambda.
    val latestOnFill = rememberUpdatedState(onFill)
    val node = remember {
        AutofillNode(
            autofillTypes = listOf(AutofillType.PhoneNumber),
            onFill = { value -> latestOnFill.value(value) },
        )
    }
    val autofill = LocalAutofill.current
    val autofillTree = LocalAutofillTree.current
    // Registers the node so the autofill framework can route a filled phone number back to onFill,
    // and removes it when the field leaves composition.
    DisposableEffect(autofillTree, node) {
        autofillTree += node
        onDispose { autofillTree.children.remove(node.id) }
    }
    this
        .onGloballyPositioned { node.boundingBox = it.boundsInWindow() }
        .onFocusChanged { focusState ->
            autofill?.run {
                // Requests are skipped until the bounds are known. After that, gaining focus asks
                // for autofill and losing focus cancels it. With no autofill service, nothing
                // happens.
                if (node.boundingBox != null) {
                    if (focusState.isFocused) requestAutofillForNode(node) else cancelAutofillForNode(node)
                }
            }
        }
}

// Clears the old error and offline flags before the request, so a stale message never sits
// beside a new attempt. Focus is dropped so the keyboard closes while sending.
internal suspend fun sendCode(
    focusManager: FocusManager,
    model: PhoneVerifyModel,
    codeModel: EmailCodeModel,
    codeError: MutableState<String?>,
    offline: MutableState<Boolean>,
    now: MutableState<Instant>,
) {
    focusManager.clearFocus()
    codeError.value = null
    offline.value = false
    onMain { model.send() }
    // Checked after send returns. Any other outcome, such as InvalidPhone or Failed, leaves
    // the code boxes and timer alone and is drawn by PhoneStep instead.
    if (model.state is PhoneVerifyModel.State.CodeSent) {
        codeModel.setCode("")
        codeModel.markSent(Instant.now())
        // Refreshes the clock at once so the resend countdown starts on this frame instead of
        // after the next one-second tick.
        now.value = Instant.now()
    }
}
