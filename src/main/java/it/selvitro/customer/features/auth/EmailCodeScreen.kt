/*
 * Renders the sign-in code screen and runs its verify and resend flows. EmailCodeScreen holds an
 * EmailCodeModel and a few Compose states: the ticking clock, the offline flag, the message text
 * and the stacked-header flag. On every recomposition it derives the lock card, error lines,
 * resend countdown and footnote from them. Taps, the boxes' own submit and the simulated autofill
 * all go through submitCode or resendCode. These clear earlier errors, launch the supplied suspend
 * callback in the screen's scope and write the outcome back into the model and states. The
 * remaining composables are presentational and read only their parameters.
 */
package it.selvitro.customer.features.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BrandLayout
import it.selvitro.customer.design.rememberStrings

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sign-in code entry. [verify] checks the entered code and [resend] asks for a new one; each
 * returns null on success or the failure to show.
 *
 * [initialFailure] seeds the offline or message state; when it is null the code counts as just
 * sent. [autoCode], when given, is typed into the boxes shortly after the screen opens and
 * submitted if it completes the code.
 *
 * [looksForBookings] picks the footnote shown under the actions.
 *
 * [welcomeHeader] lays the brand out horizontally until the code is first wrong or locked, after
 * which the header stays stacked.
 *
 * [onChangeEmail], when not null, adds a link for using a different email.
 */
@Composable
fun EmailCodeScreen(
    email: String,
    length: Int,
    minutes: Int,
    looksForBookings: Boolean,
    verify: suspend (code: String) -> EmailCodeFailure?,
    resend: suspend () -> EmailCodeFailure?,
    onBack: () -> Unit,
    onChangeEmail: (() -> Unit)?,
    initialFailure: EmailCodeFailure? = null,
    modifier: Modifier = Modifier,
    welcomeHeader: Boolean = false,
    autoCode: String? = null,
) {
    // Passed to SignInCopy and into resendCode, which needs a string inside a coroutine, where the
    // composable stringResource cannot be called.
    val strings = rememberStrings()
    // Tied to this composition, so a verify or resend still in flight is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Rebuilt when the email or the code length changes.
    val model = remember(email, length) {
        // With an initialFailure, markSent is skipped, so the code is not counted as just sent and
        // no resend countdown starts from now.
        EmailCodeModel(length).also { if (initialFailure == null) it.markSent(Instant.now()) }
    }
    // Ticks once a second to drive the lock and resend countdowns.
    val now = remember { mutableStateOf(Instant.now()) }
    // Seeded only on first composition: remember has no keys, so a later initialFailure is ignored
    // and these survive a model rebuild for a new email or length.
    val offline = remember { mutableStateOf(initialFailure == EmailCodeFailure.Offline) }
    // Only a Message failure seeds text here; Invalid and the lock failures leave it null.
    val otherError = remember {
        mutableStateOf((initialFailure as? EmailCodeFailure.Message)?.text)
    }
    // True once the header has had to stack (wrong code or locked); it never goes back to false.
    val stackedBrand = rememberSaveable { mutableStateOf(false) }
    val requester = remember { FocusRequester() }

    // Keyed on model, so rebuilding the model restarts the ticker. The loop runs until the effect
    // leaves composition; each tick refreshes now, which recomposes the countdowns, and lets the
    // model clear a lock whose time has passed.
    LaunchedEffect(model) {
        while (true) {
            delay(1_000)
            now.value = Instant.now()
            model.unlockIfExpired(now.value)
        }
    }
    // Reruns whenever phase changes, but it only ever writes true, which is what makes the
    // stacking one-way.
    LaunchedEffect(model.phase) {
        if (model.phase == EmailCodeModel.Phase.Invalid ||
            model.phase is EmailCodeModel.Phase.Locked
        ) {
            stackedBrand.value = true
        }
    }
    // The effect only enters composition while autoCode is non-null; passing null later drops it.
    if (autoCode != null) {
        // Simulated autofill delivery of the code.
        LaunchedEffect(model, autoCode) {
            // The short wait lets the screen settle before the code is typed into the boxes.
            delay(600)
            val before = model.code
            model.setCode(autoCode)
            // Comparing with the previous code means a recomposition that sets the same value
            // again does not resubmit. canSubmit decides whether the assigned code is ready, so a
            // partial autoCode stays in the boxes without being submitted.
            if (model.code != before && model.canSubmit) {
                submitCode(model, scope, offline, otherError, verify, now)
            }
        }
    }

    // Either the timed lock or a Locked phase is enough to show the lock UI.
    val isLocked = model.isLocked(now.value) || model.phase is EmailCodeModel.Phase.Locked

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("screen.code"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: centred brand, back pinned at the start. Horizontal while the welcome
            // header applies, stacked otherwise.
            CodeHeader(horizontal = welcomeHeader && !stackedBrand.value, onBack = onBack)

            Column(
                Modifier.fillMaxWidth()
                    .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.auth_code_title),
                    Modifier.semantics { heading() },
                    style = TextStyle(
                        color = BkColor.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold,
                        lineHeight = 38.sp,
                    ),
                )
                Text(
                    buildAnnotatedString {
                        // The localized sentence is split around the first occurrence of the email
                        // so only the email is bold. For example, if the email starts at index 20
                        // and is 9 characters long, characters 0–19 stay plain, 20–28 are bold and
                        // 29 onward are plain. If the sentence does not contain the email, it is
                        // shown plain.
                        val sent = SignInCopy.codeSentTo(model.length, email, strings)
                        val at = sent.indexOf(email)
                        if (at < 0) {
                            append(sent)
                        } else {
                            append(sent.substring(0, at))
                            withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.SemiBold)) {
                                append(email)
                            }
                            append(sent.substring(at + email.length))
                        }
                    },
                    style = TextStyle(color = BkColor.muted, fontSize = 16.5.sp, lineHeight = 22.sp),
                )

                // The boxes submit through the same submitCode path as the button, so the
                // canSubmit guard and the error resets apply to both.
                CodeBoxes(
                    model = model,
                    onComplete = { submitCode(model, scope, offline, otherError, verify, now) },
                    modifier = Modifier.padding(top = 4.dp),
                    focusRequester = requester,
                )

                // Under the boxes: the lock card, a failure message, or the validity reminder.
                when {
                    // Branch order sets precedence: a lock hides the request-new line, which hides
                    // the invalid line. The validity reminder shows only when none apply.
                    isLocked -> LockedCard(model.lockSecondsLeft(now.value))
                    model.needsNewCode -> AuthErrorLine(
                        stringResource(R.string.auth_code_request_new),
                        tag = "code.requestNew",
                    )
                    model.phase == EmailCodeModel.Phase.Invalid -> AuthErrorLine(
                        stringResource(R.string.auth_code_invalid),
                    )
                    else -> Text(
                        SignInCopy.validFor(minutes, strings),
                        Modifier.fillMaxWidth(),
                        style = TextStyle(
                            color = BkColor.muted, fontSize = 15.sp, textAlign = TextAlign.Center,
                        ),
                    )
                }

                // These lines are independent of the when above, so an offline or message error
                // can appear alongside the lock card or an invalid line.
                if (offline.value) {
                    AuthErrorLine(
                        stringResource(R.string.system_offline_title),
                        tag = "code.offline",
                    )
                }
                otherError.value?.let {
                    AuthErrorLine(it, tag = "code.otherError")
                }

                // While locked, the real button is replaced by an inert one carrying the same
                // code.verify tag, so tests find that tag in both states.
                if (isLocked) {
                    LockedVerifyButton()
                } else {
                    BkPrimaryButton(
                        text = stringResource(R.string.auth_code_verify),
                        onClick = { submitCode(model, scope, offline, otherError, verify, now) },
                        modifier = Modifier.testTag("code.verify"),
                        loading = model.phase == EmailCodeModel.Phase.Verifying,
                    )
                }
            }

            // Stacked links below the card.
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (!isLocked) {
                    // After a wrong code the countdown is skipped and the resend link shows at
                    // once. For example, 40 seconds left with phase Invalid shows the link, not
                    // "resend in".
                    val left = model.resendSecondsLeft(now.value)
                    if (left > 0 && model.phase != EmailCodeModel.Phase.Invalid) {
                        Text(
                            SignInCopy.resendIn(left, strings),
                            Modifier.testTag("code.resendIn"),
                            style = TextStyle(
                                color = BkColor.muted, fontSize = 15.sp,
                                fontFeatureSettings = "tnum", textAlign = TextAlign.Center,
                            ),
                        )
                    } else {
                        // The link is the only resend entry point, so these conditions are what
                        // keep resendCode from running during a lock or an active countdown.
                        LinkButton(stringResource(R.string.auth_code_resend), "code.resend") {
                            resendCode(scope, offline, otherError, resend, model, strings, now, requester)
                        }
                    }
                }
                onChangeEmail?.let {
                    LinkButton(
                        stringResource(R.string.auth_code_different_email),
                        "code.differentEmail",
                        it,
                    )
                }
                // A clock line when the code is failing or locked; otherwise the note.
                Footnote(
                    expiring = isLocked ||
                        model.phase == EmailCodeModel.Phase.Invalid ||
                        model.needsNewCode,
                    expireText = SignInCopy.expireNote(minutes, strings),
                    note = stringResource(
                        if (looksForBookings) R.string.auth_code_after_verify
                        else R.string.auth_code_spam_note,
                    ),
                )
            }
        }
    }
}

/**
 * The code screen header: back arrow pinned at the start, the brand centred and laid out either
 * horizontally or stacked.
 */
@Composable
private fun CodeHeader(horizontal: Boolean, onBack: () -> Unit) {
    // The brand is centred across the full width and the back arrow is aligned inside the same
    // Box. The arrow overlays the brand's row instead of pushing it aside, so the brand stays
    // centred.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page).padding(top = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The horizontal layout uses a smaller avatar to keep the header row short.
        BkCustomerBrand(
            layout = if (horizontal) BrandLayout.Horizontal else BrandLayout.Stacked,
            size = if (horizontal) 34.dp else 44.dp,
            fontSize = 15.sp,
        )
        // Placed after the brand so it draws on top and takes taps where the two overlap.
        BackArrow(onBack, "code.back", Modifier.align(Alignment.CenterStart))
    }
}

/** 48dp ink back arrow held to the start edge. */
@Composable
fun BackArrow(onBack: () -> Unit, tag: String, modifier: Modifier = Modifier) {
    // Read here because stringResource is composable and cannot run inside the semantics lambda.
    val desc = stringResource(R.string.common_back)
    Box(
        modifier
            .size(48.dp)
            .clickable(role = Role.Button, onClick = onBack)
            .semantics(mergeDescendants = false) { contentDescription = desc }
            .testTag(tag),
        contentAlignment = Alignment.CenterStart,
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack, null,
            Modifier.size(26.dp), tint = BkColor.ink,
        )
    }
}

/** Ghost link: centred azure-2 text, at least a touch target tall. */
@Composable
fun LinkButton(text: String, tag: String, onClick: () -> Unit) {
    // The minimum height gives a full touch target even for one line of text. The padding comes
    // after clickable, so the padded area is tappable too.
    Box(
        Modifier.heightIn(min = BkCustomer.Size.minTouch)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = TextStyle(
                color = BkColor.azure2, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

/** Centred footnote under the actions: a clock line when expiring, else the note. */
@Composable
private fun Footnote(expiring: Boolean, expireText: String, note: String) {
    // Both branches share this style, so the clock line and the note look the same apart from the
    // icon.
    val style = TextStyle(color = BkColor.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
    if (expiring) {
        // Merging lets screen readers read the icon and text as one item; the icon adds nothing
        // since its description is null.
        Row(
            Modifier.semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Schedule, null, Modifier.size(16.dp), tint = BkColor.muted)
            Text(expireText, style = style)
        }
    } else {
        Text(note, style = style)
    }
}

/** Amber clock card shown under the boxes while locked. */
@Composable
private fun LockedCard(seconds: Int) {
    // The same shape is used for background and border so the outline follows the rounded fill.
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    Row(
        Modifier.fillMaxWidth()
            .background(BkColor.amberBg, shape)
            .border(1.dp, BkColor.amber.copy(alpha = 0.35f), shape)
            .padding(16.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("code.locked"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Schedule, null, Modifier.size(22.dp), tint = BkColor.amber)
        Text(
            stringResource(R.string.auth_code_locked),
            Modifier.weight(1f),
            style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 15.sp),
        )
        // Adds to the row's 12dp spacing, giving 12 + 4 + 12 = 28dp between the label and the
        // clock.
        Spacer(Modifier.width(4.dp))
        // Tabular figures keep the clock's width steady as the digits change each second.
        Text(
            SignInCopy.clock(seconds),
            style = TextStyle(
                color = BkCustomer.Colors.amberText, fontSize = 24.sp,
                fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum",
            ),
        )
    }
}

/** Disabled Verify shown while the code screen is locked: an inert button announced as
 *  disabled with the locked label. */
@Composable
private fun LockedVerifyButton() {
    val shape = RoundedCornerShape(BkRadius.button)
    val lockedLabel = stringResource(R.string.auth_code_locked)
    // There is no clickable modifier, so taps do nothing. The semantics only declare a disabled
    // button so accessibility services announce it with the locked label.
    Box(
        Modifier.fillMaxWidth()
            .defaultMinSize(minHeight = 50.dp)
            .background(BkColor.card2, shape)
            .border(1.dp, BkColor.line2, shape)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                disabled()
                contentDescription = lockedLabel
            }
            .testTag("code.verify"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(R.string.auth_code_verify),
            style = TextStyle(color = BkColor.faint, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * Starts verification of the current code; every caller goes through the canSubmit guard first.
 */
private fun submitCode(
    model: EmailCodeModel,
    scope: CoroutineScope,
    offline: MutableState<Boolean>,
    otherError: MutableState<String?>,
    verify: suspend (String) -> EmailCodeFailure?,
    now: MutableState<Instant>,
) {
    if (!model.canSubmit) return
    // Runs before launch, so the Verifying phase and the button's loading state are set before the
    // callback starts.
    model.beginVerifying()
    // Old offline and message errors are cleared up front so they do not linger while the new
    // request runs.
    offline.value = false
    otherError.value = null
    // Captured before launch so edits made to the boxes during verification do not change the code
    // being checked.
    val code = model.code
    scope.launch {
        val failure = verify(code)
        // Ends the Verifying phase for every outcome, success included, before any failure is
        // applied.
        model.endVerifying()
        when (failure) {
            null -> Unit
            // The time is taken after verify returns, so the failure is recorded at the response
            // time, not the tap time.
            EmailCodeFailure.Invalid -> model.recordFailure(Instant.now())
            is EmailCodeFailure.Locked -> {
                model.lock(failure.seconds, Instant.now())
                // Refreshing now at once lets isLocked and the lock card's countdown use the
                // current time, not a value up to a second old from the ticker.
                now.value = Instant.now()
            }
            is EmailCodeFailure.LockedNeedsNewCode -> {
                // Same as Locked except for the extra true argument passed to lock.
                model.lock(failure.seconds, Instant.now(), true)
                now.value = Instant.now()
            }
            // Offline and Message only set the screen's error states; the model is left untouched.
            EmailCodeFailure.Offline -> offline.value = true
            is EmailCodeFailure.Message -> otherError.value = failure.text
        }
    }
}

/**
 * There is no guard here; the screen reaches this only through the resend link, whose visibility
 * is the only gate.
 */
private fun resendCode(
    scope: CoroutineScope,
    offline: MutableState<Boolean>,
    otherError: MutableState<String?>,
    resend: suspend () -> EmailCodeFailure?,
    model: EmailCodeModel,
    strings: Strings,
    now: MutableState<Instant>,
    requester: FocusRequester,
) {
    // Cleared before launch so stale errors vanish as soon as resend is tapped.
    offline.value = false
    otherError.value = null
    scope.launch {
        when (val failure = resend()) {
            null -> {
                // A fresh code: clear the old digits, restart the clock and refocus the boxes.
                model.setCode("")
                // Restarts the send time, which the resend countdown is measured from.
                model.markSent(Instant.now())
                now.value = Instant.now()
                // requestFocus throws if the requester is not attached to a focusable node, so
                // runCatching keeps a detached requester from failing a successful resend.
                runCatching { requester.requestFocus() }
            }
            EmailCodeFailure.Offline -> offline.value = true
            is EmailCodeFailure.Message -> otherError.value = failure.text
            // These failures belong to verification; from resend they are all shown as the generic
            // error text.
            EmailCodeFailure.Invalid,
            is EmailCodeFailure.Locked,
            is EmailCodeFailure.LockedNeedsNewCode ->
                otherError.value = strings.get(R.string.auth_error_generic)
        }
    }
}
