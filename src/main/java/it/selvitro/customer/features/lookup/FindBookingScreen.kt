/*
 * Shows a booking lookup sheet where the user enters a reference and a contact, submits them to a
 * FindBookingModel and, once a booking is found, can go on to sign in and claim it.
 * FindBookingScreen owns the model and reads its state on every recomposition. It shows the Found
 * view for a match and the Form view for every other state. Both views send their actions back
 * through the model, the remembered focus requesters and the WhatsApp helper. The sign-in sheet is
 * layered on top and only opens after a match, while searches run in a coroutine tied to the
 * screen's composition.
 */
package it.selvitro.customer.features.lookup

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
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
import it.selvitro.customer.api.BookingLookup
import it.selvitro.customer.api.BookingPreview
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.LinkOpener
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.AuthErrorLine
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.auth.onMain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Public entry point that never passes a debug configuration, so the fields start empty and no
 * search runs on its own.
 */
@Composable
fun FindBookingSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
) = FindBookingSheetHost(visible = visible, onDismiss = onDismiss, debug = null)

/** Shows the lookup sheet only while [visible]. */
@Composable
fun FindBookingSheetHost(
    visible: Boolean,
    onDismiss: () -> Unit,
    debug: LookupDebug?,
) {
    // Returning early takes the sheet, the screen and its model out of composition. A remembered
    // model is therefore dropped while the sheet is hidden, and a fresh one is built the next time
    // it opens.
    if (!visible) return
    val accountApi = LocalAppGraph.current.accountApi
    LookupSheet(onDismiss = onDismiss, tag = "lookup.sheet") {
        // The account API from the app graph is handed to the screen as its BookingLookup. Closing
        // the screen and finishing sign-in both end in onDismiss.
        FindBookingScreen(api = accountApi, onClose = onDismiss, debug = debug)
    }
}

/**
 * Builds the lookup screen for one BookingLookup. When debug is given, it pre-fills both fields
 * and can start a search as soon as the screen appears.
 */
@Composable
fun FindBookingScreen(
    api: BookingLookup,
    onClose: () -> Unit,
    debug: LookupDebug? = null,
) {
    val strings = rememberStrings()
    val graph = LocalAppGraph.current
    val opener = rememberLinkOpener()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // The model is rebuilt only when api changes. Debug is read only when the model is created, so
    // changing it later has no effect on an existing model.
    val model = remember(api) {
        FindBookingModel(api).apply {
            if (debug != null) {
                ref = debug.ref
                contact = debug.contact
            }
        }
    }
    // Unlike the model, this flag is saved across recreation. The visibility check below also
    // requires a Found state, so a stale true value alone never opens the sign-in sheet.
    var showSignIn by rememberSaveable { mutableStateOf(false) }
    // The reference field's keyboard action uses these requesters to move focus to the contact
    // field, and the reset actions use them to return focus to the reference field.
    val refRequester = remember { FocusRequester() }
    val contactRequester = remember { FocusRequester() }
    var refFocusPending by remember { mutableStateOf(false) }

    // Focus goes to the reference field only once the form has been composed again.
    if (refFocusPending && model.state !is FindBookingModel.State.Found) {
        LaunchedEffect(Unit) {
            runCatching { refRequester.requestFocus() }
            refFocusPending = false
        }
    }

    if (debug?.autoRun == true) {
        // Keyed on the model, so the automatic search runs once per model rather than on every
        // recomposition.
        LaunchedEffect(model) {
            onMain { model.search() }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag("screen.findBooking"),
    ) {
        LookupColumn {
            Column {
                LookupSheetHeader(stringResource(R.string.add_cancel), onCancel = onClose)
                Box(
                    Modifier
                        .padding(horizontal = BkCustomer.Spacing.page + 4.dp)
                        .padding(bottom = BkCustomer.Spacing.xl),
                ) {
                    // Only Found gets its own view. Every other state, including Searching,
                    // NotFound and Blocked, stays on the form, which keeps showing the model's ref
                    // and contact.
                    when (val s = model.state) {
                        is FindBookingModel.State.Found -> Found(
                            preview = s.preview,
                            onSignIn = { showSignIn = true },
                            onAnother = remember(model) {
                                { model.findAnother(); refFocusPending = true }
                            },
                            onWhatsApp = remember(opener, graph, model, strings) { { openWhatsApp(opener, graph, model, strings) } },
                        )
                        else -> Form(
                            model = model,
                            refRequester = refRequester,
                            contactRequester = contactRequester,
                            onSubmit = remember(focusManager, scope, model) { { submit(focusManager, scope, model) } },
                            onWhatsApp = remember(opener, graph, model, strings) { { openWhatsApp(opener, graph, model, strings) } },
                        )
                    }
                }
            }
        }
    }

    val found = model.state as? FindBookingModel.State.Found
    // Keyed on the found reference, so the context changes when a different booking is found. The
    // contact is trimmed, so spaces the user typed around it are left out of the claim context.
    val signInContext = remember(found?.preview?.ref) {
        if (found != null) SignInContext.LookupClaim(found.preview.ref, model.contact.trim()) else SignInContext.Sheet
    }
    // onSignedIn closes the whole lookup screen. Dismissing only hides the sign-in sheet and
    // leaves the Found view in place.
    SignInEntry(
        visible = showSignIn && found != null,
        context = signInContext,
        onDismiss = { showSignIn = false },
        onFinished = onClose,
    )
}

/**
 * Opens WhatsApp with a message the model builds from strings. The support URL comes from app
 * content and is passed through as null when that content or its support section is absent.
 */
private fun openWhatsApp(
    opener: LinkOpener,
    graph: AppGraph,
    model: FindBookingModel,
    strings: Strings,
) {
    val support = graph.appState.content?.support
    opener.whatsapp(support?.whatsappUrl, model.whatsAppText(strings))
}

/**
 * Clearing focus first takes focus off the text fields before the search starts. The search runs
 * in the screen's coroutine scope, so it is cancelled if the screen leaves composition, and the
 * model call goes through onMain.
 */
private fun submit(focusManager: FocusManager, scope: CoroutineScope, model: FindBookingModel) {
    focusManager.clearFocus()
    scope.launch { onMain { model.search() } }
}

/**
 * Input view for every state except Found. The current state decides the hint color, the status
 * element, the button's label and action, and which extra notes appear.
 */
@Composable
private fun Form(
    model: FindBookingModel,
    refRequester: FocusRequester,
    contactRequester: FocusRequester,
    onSubmit: () -> Unit,
    onWhatsApp: () -> Unit,
) {
    val state = model.state
    val isNotFound = state is FindBookingModel.State.NotFound
    val isBlocked = state is FindBookingModel.State.Blocked
    // Both fields must hold non-whitespace text. For example, a reference of "  " with any contact
    // leaves the button disabled, and the contact field's action then does nothing.
    val canSubmit = model.ref.isNotBlank() && model.contact.isNotBlank()

    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = BkCustomer.Spacing.l),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
        ) {
            Text(
                stringResource(R.string.find_title),
                modifier = Modifier.semantics { heading() }.testTag("find.title"),
                style = TextStyle(color = BkColor.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 36.sp),
            )
            Text(
                stringResource(R.string.find_intro),
                style = TextStyle(color = BkColor.muted, fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 22.sp),
            )
        }

        Box(Modifier.padding(top = BkCustomer.Spacing.s)) {
            // The reference field's action moves focus to the contact field. The field also
            // receives isNotFound, which is true after a failed lookup.
            LookupField(
                LookupFieldKind.Reference,
                model.ref,
                { model.ref = it },
                true,
                isNotFound,
                refRequester,
                { runCatching { contactRequester.requestFocus() } },
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Submitting from the keyboard action follows the same canSubmit rule as the button.
            LookupField(
                LookupFieldKind.Contact,
                model.contact,
                { model.contact = it },
                false,
                false,
                contactRequester,
                { if (canSubmit) onSubmit() },
            )
            if (model.needsInternationalPrefix) {
                val helper = stringResource(R.string.find_phone_format)
                // The format hint uses the danger color only when the model reports Invalid, and
                // is muted otherwise.
                val color = if (state == FindBookingModel.State.Invalid) BkColor.danger else BkColor.muted
                Text(helper, modifier = Modifier.testTag("find.phone-format"), style = TextStyle(color = color, fontSize = 14.sp))
            }
        }

        when {
            // At most one status element appears. States without a branch here, such as Searching
            // and Invalid, add none.
            state is FindBookingModel.State.NotFound -> NotFoundCard(state.ref, state.contact)
            isBlocked -> LookupBlockedCard(onWhatsApp)
            state == FindBookingModel.State.Offline -> AuthErrorLine(stringResource(R.string.system_offline_title), tag = "find.error")
            state == FindBookingModel.State.Failed -> AuthErrorLine(stringResource(R.string.auth_error_generic), tag = "find.error")
        }

        // In NotFound the button becomes a try-again action that is enabled even with blank
        // fields; it resets the model and moves focus back to the reference field. Otherwise it
        // submits only when canSubmit holds, is dimmed to 45 percent opacity when it does not, and
        // shows its loading state while Searching.
        BkPrimaryButton(
            text = stringResource(if (isNotFound) R.string.notfound_try_again else R.string.find_cta),
            onClick = {
                if (isNotFound) { model.tryAgain(); runCatching { refRequester.requestFocus() } }
                else if (canSubmit) onSubmit()
            },
            modifier = Modifier.alpha(if (canSubmit || isNotFound) 1f else 0.45f).testTag("find.submit"),
            loading = state == FindBookingModel.State.Searching,
            enabled = canSubmit || isNotFound,
        )

        // The lock note is hidden while a NotFound or Blocked message is already on screen.
        if (!isNotFound && !isBlocked) LockNote()

        BkSeparator(Modifier.padding(top = BkCustomer.Spacing.xs))
        // After a failed lookup, the WhatsApp row switches to its not-found label and is made
        // prominent.
        LookupWhatsAppRow(
            title = stringResource(if (isNotFound) R.string.notfound_whatsapp else R.string.find_whatsapp),
            prominent = isNotFound,
            onClick = onWhatsApp,
        )
    }
}

/**
 * Success view for a matched booking. It shows the preview, offers sign-in to claim it, offers a
 * way to search again, and gives a WhatsApp contact for a booking that is not the user's.
 */
@Composable
private fun Found(
    preview: BookingPreview,
    onSignIn: () -> Unit,
    onAnother: () -> Unit,
    onWhatsApp: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
    ) {
        // The ring and check are decorative, so their semantics are cleared and screen readers
        // move straight to the title.
        Box(
            Modifier
                .padding(top = BkCustomer.Spacing.l)
                .size(76.dp)
                .border(3.dp, BkColor.ok, CircleShape)
                .clearAndSetSemantics { },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Check, contentDescription = null, tint = BkColor.ok, modifier = Modifier.size(38.dp))
        }
        Text(
            stringResource(R.string.found_title),
            modifier = Modifier.semantics { heading() }.testTag("found.title"),
            style = TextStyle(color = BkColor.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 34.sp),
        )
        BookingSummaryCard(preview, SummaryStyle.Found)
        Text(
            stringResource(R.string.found_note),
            style = TextStyle(color = BkColor.muted, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 21.sp),
        )

        BkPrimaryButton(stringResource(R.string.found_sign_in), onSignIn, modifier = Modifier.testTag("found.sign-in"))

        // Outlined secondary button built from a clickable Box, given Role.Button so accessibility
        // services still announce it as a button.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .background(BkColor.card, RoundedCornerShape(BkRadius.button))
                .border(1.2f.dp, BkColor.azure2, RoundedCornerShape(BkRadius.button))
                .clickable(role = Role.Button, onClick = onAnother)
                .testTag("found.another"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(R.string.found_another),
                style = TextStyle(color = BkColor.azure2, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
        }

        // The whole line is clickable and opens WhatsApp; only the styling is split between the
        // two parts.
        val full = stringResource(R.string.found_not_yours)
        Box(
            Modifier.fillMaxWidth().heightIn(min = BkCustomer.Size.minTouch)
                .clickable(role = Role.Button, onClick = onWhatsApp)
                .testTag("found.whatsapp"),
            contentAlignment = Alignment.Center,
        ) {
            // The text after the '?' is styled as the link part.
            val annotated = buildAnnotatedString {
                append(full)
                // For the text "Not yours? Write to us", idx is 9. Trimming the leading space
                // makes link "Write to us", and searching from idx finds it at 11, so characters
                // 11 up to 22 get the link color.
                val idx = full.indexOf('?')
                if (idx >= 0) {
                    val link = full.substring(idx + 1).trim()
                    // Without a '?', or with only spaces after it, the whole text keeps the muted
                    // color.
                    val linkIdx = if (link.isEmpty()) -1 else full.indexOf(link, idx)
                    if (linkIdx >= 0) addStyle(SpanStyle(color = BkColor.azure2), linkIdx, linkIdx + link.length)
                }
            }
            Text(annotated, style = TextStyle(color = BkColor.muted, fontSize = 14.sp, textAlign = TextAlign.Center))
        }

    }
}

/**
 * A lock icon beside an explanatory note, merged into one semantic node so screen readers read
 * them as a single item. The icon itself has no description.
 */
@Composable
private fun LockNote() {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.l).semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
        Box(
            Modifier.size(46.dp).background(BkColor.card2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Lock, contentDescription = null, tint = BkColor.ink, modifier = Modifier.size(20.dp))
        }
        Text(
            stringResource(R.string.find_lock_note),
            Modifier.weight(1f),
            style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
        )
    }
}
