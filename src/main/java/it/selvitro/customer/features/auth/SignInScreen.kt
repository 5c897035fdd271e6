/*
 * The sign-in form shared by every entry surface. It reads the SignInFlow's step on each
 * recomposition: the email step asks for the address (and offers Google when the app is
 * configured for it), the code step is the shared EmailCodeScreen, and once the flow reaches
 * SignedIn the post-sign-in follow-up is started, which replaces this screen in the entry.
 * Failures reach the screen as AuthError values and are shown through SignInCopy.
 */
package it.selvitro.customer.features.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.auth.AuthError
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.GoogleGlyph
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.trips.LegalNoticeParts
import it.selvitro.customer.features.trips.NoticePart
import kotlinx.coroutines.launch

/**
 * Email-code (and Google) sign-in for [context]. [onOpenPage] opens a legal document by id and
 * [onOpenHelp] the help page, both on top of this entry. [onStartFollowUp] runs once the flow is
 * signed in. [onSignOut], given only for an expired session, lets the customer leave instead of
 * signing in again. [debugAutoCode] is typed into the code boxes by debug fixtures.
 */
@Composable
fun SignInScreen(
    context: SignInContext,
    flow: SignInFlow,
    onClose: () -> Unit,
    onOpenPage: (String) -> Unit,
    onOpenHelp: () -> Unit,
    focusesEmail: Boolean,
    onStartFollowUp: () -> Unit,
    debugAutoCode: String?,
    onSignOut: (() -> Unit)? = null,
) {
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    // The follow-up replaces this screen in the entry as soon as a session is adopted.
    LaunchedEffect(flow.step) {
        if (flow.step == SignInFlow.Step.SignedIn) onStartFollowUp()
    }
    when (val step = flow.step) {
        is SignInFlow.Step.Code -> EmailCodeScreen(
            email = step.email,
            length = graph.appState.otpLength,
            minutes = graph.appState.otpExpiryMinutes,
            looksForBookings = context.looksForBookingsAfterVerify,
            verify = { code -> flow.verify(code)?.let { codeFailure(it, strings) } },
            resend = {
                flow.resendCode()
                flow.error?.let { e -> if (e == AuthError.Offline) EmailCodeFailure.Offline else EmailCodeFailure.Message(SignInCopy.errorLine(e, strings)) }
            },
            onBack = { flow.useDifferentEmail() },
            onChangeEmail = { flow.useDifferentEmail() },
            welcomeHeader = context == SignInContext.Welcome,
            autoCode = debugAutoCode,
        )
        SignInFlow.Step.SignedIn -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.testTag("signin.spinner"), color = BkColor.azure)
        }
        SignInFlow.Step.Email -> EmailStep(context, flow, strings, onClose, onOpenPage, onOpenHelp, focusesEmail, onSignOut)
    }
}

/** A wrong or expired code counts towards the lock; a rate limit locks until a new code is sent. */
private fun codeFailure(e: AuthError, s: Strings): EmailCodeFailure = when (e) {
    AuthError.InvalidOrExpiredCode -> EmailCodeFailure.Invalid
    is AuthError.RateLimited -> EmailCodeFailure.LockedNeedsNewCode(e.retryAfter)
    AuthError.Offline -> EmailCodeFailure.Offline
    else -> EmailCodeFailure.Message(SignInCopy.errorLine(e, s))
}

/** Why the customer is asked to sign in, in the words of [context]. */
private fun subtitle(context: SignInContext): Int = when (context) {
    SignInContext.Welcome -> R.string.signin_subtitle_welcome
    SignInContext.Sheet -> R.string.signin_subtitle_sheet
    is SignInContext.LookupClaim -> R.string.signin_subtitle_lookup
    is SignInContext.SessionExpired -> R.string.signin_subtitle_expired
}

@Composable
private fun EmailStep(
    context: SignInContext,
    flow: SignInFlow,
    strings: Strings,
    onClose: () -> Unit,
    onOpenPage: (String) -> Unit,
    onOpenHelp: () -> Unit,
    focusesEmail: Boolean,
    onSignOut: (() -> Unit)?,
) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }
    if (focusesEmail) {
        // runCatching: the requester may not be attached yet on the first frame.
        LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    }
    val submit = { if (!flow.busy) scope.launch { flow.continueWithEmail() } }
    Column(
        Modifier.fillMaxSize().background(BkColor.screen).verticalScroll(rememberScrollState()).testTag("screen.signin"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Close pinned at the start, the brand centred over the same row.
            Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
                BkCustomerBrand(size = 34.dp, fontSize = 15.sp)
                IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterStart).testTag("signin.close")) {
                    Icon(Icons.Outlined.Close, stringResource(R.string.common_close), tint = BkColor.ink)
                }
            }
            Text(
                stringResource(R.string.common_sign_in),
                Modifier.semantics { heading() },
                style = TextStyle(color = BkColor.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp),
            )
            Text(
                stringResource(subtitle(context)),
                style = TextStyle(color = BkColor.muted, fontSize = 16.5.sp, lineHeight = 22.sp),
            )
            OutlinedTextField(
                value = flow.email,
                onValueChange = { flow.email = it },
                modifier = Modifier.fillMaxWidth().focusRequester(requester).testTag("signin.email"),
                label = { Text(stringResource(R.string.signin_email_label)) },
                singleLine = true,
                enabled = !flow.busy,
                isError = flow.error == AuthError.InvalidEmail,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { submit() }),
            )
            flow.error?.let { e -> SignInCopy.errorLine(e, strings)?.let { AuthErrorLine(it) } }
            BkPrimaryButton(
                text = stringResource(R.string.common_next),
                onClick = { submit() },
                modifier = Modifier.testTag("signin.continue"),
                loading = flow.busy,
            )
            // Google only when the config lists the provider and a client is configured.
            if (graph.appState.offersGoogle) {
                BkIconButton(
                    stringResource(R.string.trips_continue_google),
                    look = IconButtonLook.Outline(BkColor.ink, BkColor.line2),
                    onClick = { if (!flow.busy) scope.launch { runGoogleSignIn(flow) } },
                    modifier = Modifier.testTag("signin.google"),
                    enabled = !flow.busy,
                ) { GoogleGlyph(20.dp) }
            }
            LegalNotice(strings, onOpenPage)
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                LinkButton(stringResource(R.string.profile_help), "signin.help", onOpenHelp)
                // Only an expired session offers to leave instead of signing in again.
                onSignOut?.let { LinkButton(stringResource(R.string.account_sign_out), "signin.signOut", it) }
            }
        }
    }
}

/**
 * The terms/privacy notice under the buttons; each marked document is a link opened inside the
 * entry.
 */
@Composable
internal fun LegalNotice(strings: Strings, onOpenPage: (String) -> Unit, modifier: Modifier = Modifier) {
    val marked = strings.get(R.string.signin_legal_notice, *LegalNoticeParts.marks)
    val parts = LegalNoticeParts.split(
        marked,
        strings.get(R.string.legal_footer_terms),
        strings.get(R.string.legal_footer_privacy),
    )
    val linkStyle = TextLinkStyles(SpanStyle(color = BkColor.azure2, fontWeight = FontWeight.Medium))
    Text(
        buildAnnotatedString {
            for (part in parts) when (part) {
                is NoticePart.Words -> append(part.text)
                is NoticePart.Link -> withLink(LinkAnnotation.Clickable(part.doc, linkStyle) { onOpenPage(part.doc) }) {
                    append(part.text)
                }
            }
        },
        modifier.fillMaxWidth().testTag("signin.legal"),
        style = TextStyle(color = BkColor.muted, fontSize = 13.sp, lineHeight = 18.sp, textAlign = TextAlign.Center),
    )
}
