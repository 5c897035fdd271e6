/*
 * Shows a bottom sheet that collects a tour quote request (day, optional time, party size, name,
 * phone and note), submits it, and routes the app according to the result. A TourQuoteFlow
 * instance carries the state shared between surfaces: the sheet shows while item is set, the
 * sign-in entry opens while signIn is true, and the confirmation dialog shows while sent is set.
 * TourQuoteHost reads those fields and clears item before setting the next one, so the sheet
 * closes as the next surface opens. TourQuoteSheet keeps the form, its validation problems, a
 * submitting flag and the inline outcome in local state. Its submit step validates first, then
 * calls graph.toursQuote.submit in a coroutine, shows Failed or TooClose inline and hands every
 * other outcome up to the host. Label, ErrorText and Field are styling helpers that the sheet
 * composes for its rows.
 */
package it.selvitro.customer.features.tours

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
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
import it.selvitro.customer.R
import it.selvitro.customer.api.TourItem
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.Tab
import it.selvitro.customer.app.localAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkFilterChip
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.product.CountStepper
import it.selvitro.customer.format.DateLabels

import java.time.LocalDate

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Holds a single TourQuoteFlow across recompositions of the caller, so values written by
 * TourQuoteHost and by the screen that opens a quote stay in the same object; the instance is
 * dropped only when the caller leaves the composition.
 */
@Composable
fun rememberTourQuoteFlow(): TourQuoteFlow = remember { TourQuoteFlow() }

/**
 * The quote sheet and its "sent" dialog, driven by [flow]. When the account isn't shown, opening a
 * quote switches to the sign-in entry instead.
 */
@Composable
fun TourQuoteHost(
    flow: TourQuoteFlow,
    fromSlug: String?,
    fromName: String?,
    onRoute: (Any) -> Unit,
    onPriced: () -> Unit,
) {
    val graph = localAppGraph.current
    // The sheet shows only while flow.item is set and fromSlug is non-null; a null fromSlug skips
    // the sheet without clearing item, so the sheet appears on a later recomposition that brings a
    // slug.
    flow.item?.let { item ->
        fromSlug ?: return@let
        // Without a shown account, the request is redirected to sign-in; the writes run inside
        // LaunchedEffect instead of directly, so state is not changed during composition, and
        // keying on item re-runs the redirect for each new item.
        if (!graph.account.showsAccount) {
            LaunchedEffect(item) {
                flow.item = null
                flow.signIn = true
            }
            return@let
        }
        // fromName falls back to the slug, so the header and footer always have a departure label.
        TourQuoteSheet(
            item = item,
            fromSlug = fromSlug,
            fromName = fromName ?: fromSlug,
            onDismiss = { flow.item = null },
            onOutcome = { outcome ->
                when (outcome) {
                    is TourQuoteOutcome.Tender -> {
                        // Clearing item before setting sent closes the sheet as the confirmation
                        // dialog opens.
                        flow.item = null
                        flow.sent = outcome
                    }
                    // onPriced runs before the route change, then the product page for this tour's
                    // slug opens.
                    TourQuoteOutcome.Priced -> {
                        flow.item = null
                        onPriced()
                        onRoute(ProductRoute(kind = "tour", slug = item.card.slug))
                    }
                    // With no operators available, the product page opens with its availability open
                    // instead of showing a dialog.
                    TourQuoteOutcome.NoOperators -> {
                        flow.item = null
                        onRoute(ProductRoute(kind = "tour", slug = item.card.slug, openAvailability = true))
                    }
                    // The sheet closes and the same sign-in entry as the no-account path above
                    // opens.
                    TourQuoteOutcome.SignIn -> {
                        flow.item = null
                        flow.signIn = true
                    }
                    else -> Unit // other outcomes keep the sheet open
                }
            },
        )
    }

    // Always composed and driven by flow.signIn; onBack only resets the flag, and item stays
    // cleared.
    SignInEntry(visible = flow.signIn, context = SignInContext.Sheet, onDismiss = { flow.signIn = false })

    // The dialog stays up while flow.sent holds a Tender; its body passes tender.operators to
    // strings.count with a singular and a plural resource.
    flow.sent?.let { tender ->
        val strings = rememberStrings()
        // Dismissing, closing and confirming all clear sent; only the confirm button also switches
        // the router to the TRIPS tab.
        AlertDialog(
            onDismissRequest = { flow.sent = null },
            modifier = Modifier.testTag("tourquote.sent"),
            title = { Text(stringResource(R.string.quote_sent_title)) },
            text = {
                Text(
                    strings.count(
                        tender.operators,
                        R.string.quote_sent_body_one,
                        R.string.quote_sent_body,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        flow.sent = null
                        graph.router.tab = Tab.TRIPS
                    },
                    modifier = Modifier.testTag("tourquote.trips"),
                ) {
                    // The confirm button points the user to the trips tab, where the sent request
                    // is then shown.
                    Text(stringResource(R.string.quote_sent_trips))
                }
            },
            dismissButton = {
                TextButton(onClick = { flow.sent = null }) { Text(stringResource(R.string.quote_close)) }
            },
        )
    }
}

/**
 * Holds the form for one TourItem and reports every outcome other than Failed and TooClose through
 * onOutcome; the host decides how to close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TourQuoteSheet(
    item: TourItem,
    fromSlug: String,
    fromName: String,
    onDismiss: () -> Unit,
    onOutcome: (TourQuoteOutcome) -> Unit,
) {
    val graph = localAppGraph.current
    val strings = rememberStrings()
    val opener = rememberLinkOpener()
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open straight to full height, so the whole form is
    // visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The profile may be null; then name and phone start from whatever TourQuoteForm.prefilled
    // makes of null values.
    val me = graph.account.profile
    // remember has no key, so the prefill runs once per sheet; a profile that changes while the
    // sheet is open does not overwrite what the user typed.
    var form by remember { mutableStateOf(TourQuoteForm.prefilled(me?.displayName, me?.phone)) }
    // Filled only on a rejected submit; each field's edit removes its own problem at once, so an
    // error disappears as soon as the user touches that field.
    var problems by remember { mutableStateOf(emptySet<TourQuoteForm.Problem>()) }
    // While true the submit button ignores taps and shows a spinner, so a second request cannot
    // start before the first returns.
    var submitting by remember { mutableStateOf(false) }
    // Only ever set to Failed or TooClose, which render inline; every submit resets it to null
    // first.
    var outcome by remember { mutableStateOf<TourQuoteOutcome?>(null) }
    // The day list is built once from today's date in the DateLabels.ROME zone; because it is not
    // keyed, a sheet left open past midnight keeps the earlier list.
    val days = remember { TourQuoteForm.days(LocalDate.now(DateLabels.ROME)) }

    // form.request returns null for an invalid form; problems is then recomputed from the whole
    // form and no network call is made.
    fun submit() {
        val request = form.request(item.card.slug, fromSlug)
        if (request == null) {
            problems = form.problems()
            return
        }
        submitting = true
        outcome = null
        // The coroutine belongs to the sheet's scope, so dismissing the sheet cancels a pending
        // submit.
        scope.launch {
            val result = runCatching { graph.toursQuote.submit(request) }
                .getOrElse {
                    // Cancellation is rethrown so that leaving the sheet cancels normally instead
                    // of being turned into a Failed outcome; every other exception becomes Failed.
                    if (it is CancellationException) throw it
                    TourQuoteOutcome.Failed
                }
            // Reset on both paths, so a Failed result leaves the button enabled for a retry.
            submitting = false
            // Failed and TooClose keep the sheet open and set outcome for display; Tender, Priced,
            // NoOperators and SignIn go up, where the host closes the sheet.
            if (result == TourQuoteOutcome.Failed || result == TourQuoteOutcome.TooClose) {
                outcome = result
            } else {
                onOutcome(result)
            }
        }
    }

    // Swiping or tapping outside calls onDismiss, which clears flow.item in the host; a submit
    // still in flight is cancelled with the sheet's scope.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = BkColor.screen,
    ) {
        // The column scrolls and takes IME and navigation bar padding, so the lower fields and the
        // button stay reachable while the keyboard is up.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = BkCustomer.Spacing.page)
                .padding(bottom = BkCustomer.Spacing.l)
                .testTag("sheet.tourquote"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Marked as a heading so screen readers can jump to the sheet title.
                Text(
                    text = stringResource(R.string.quote_title),
                    modifier = Modifier.semantics { heading() },
                    style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
                )
                Text(
                    text = item.card.title,
                    style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
                // The departure line joins the resource text and fromName with a single space.
                Text(
                    text = stringResource(R.string.nearby_departure) + " " + fromName,
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
            }

            // Day.
            Label(stringResource(R.string.quote_day), error = TourQuoteForm.Problem.DATE in problems)
            // Scrolls horizontally because the day list can be wider than the screen.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Choosing a day also drops the DATE problem; each chip's test tag ends with the
                // LocalDate.toString form of its day.
                days.forEach { day ->
                    BkFilterChip(
                        label = DateLabels.weekdayDayMonth(day, strings.language),
                        selected = day == form.date,
                        onClick = {
                            form = form.copy(date = day)
                            problems -= TourQuoteForm.Problem.DATE
                        },
                        modifier = Modifier.testTag("tourquote.day." + day),
                    )
                }
            }

            // Time (optional).
            Label(stringResource(R.string.quote_time), error = false)
            // Time has no validation, so its label is never shown as an error.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The "any" chip is the null time; it stays selected until a slot is picked.
                BkFilterChip(
                    label = stringResource(R.string.quote_time_any),
                    selected = form.time == null,
                    onClick = { form = form.copy(time = null) },
                )
                // Each slot string is both the chip label and the stored value, and the selected
                // chip is matched by string equality.
                TourQuoteForm.TIMES.forEach { slot ->
                    BkFilterChip(
                        label = slot,
                        selected = form.time == slot,
                        onClick = { form = form.copy(time = slot) },
                    )
                }
            }

            // The people count is bounded by the stepper's 1..8 range, so pax stays within it
            // whatever the user taps.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.quote_people),
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
                CountStepper(
                    value = form.pax,
                    range = 1..8,
                    onChange = { form = form.copy(pax = it) },
                    label = stringResource(R.string.quote_people),
                    tag = "tourquote.pax",
                )
            }

            // Contact — required, prefilled from the profile when there is one.
            Field(
                label = stringResource(R.string.quote_name),
                value = form.name,
                tag = "tourquote.name",
                error = TourQuoteForm.Problem.NAME in problems,
                options = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            ) {
                // Editing the name clears its error right away instead of waiting for the next
                // submit.
                form = form.copy(name = it)
                problems -= TourQuoteForm.Problem.NAME
            }
            // The message shows only while NAME is in problems, which matches the red border on
            // the field.
            if (TourQuoteForm.Problem.NAME in problems) ErrorText(stringResource(R.string.quote_err_name))

            Field(
                label = stringResource(R.string.quote_phone),
                value = form.phone,
                tag = "tourquote.phone",
                error = TourQuoteForm.Problem.PHONE in problems,
                options = KeyboardOptions(keyboardType = KeyboardType.Phone),
            ) {
                // Same pattern as the name: the edit clears the PHONE problem right away.
                form = form.copy(phone = it)
                problems -= TourQuoteForm.Problem.PHONE
            }
            // The phone message follows the same rule as the name message above.
            if (TourQuoteForm.Problem.PHONE in problems) ErrorText(stringResource(R.string.quote_err_phone))

            Field(
                label = stringResource(R.string.quote_note),
                value = form.note,
                tag = "tourquote.note",
                error = false,
                options = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = false,
            ) {
                // The note is cut to 500 characters on every change, so a 600-character paste
                // keeps only the first 500.
                form = form.copy(note = it.take(500))
            }

            // Only the two outcomes kept in local state render here; null and any other value show
            // nothing.
            when (outcome) {
                TourQuoteOutcome.TooClose -> {
                    ErrorText(stringResource(R.string.quote_too_close))
                    // The WhatsApp prefill is filled with the tour title and the departure name.
                    val prefill = strings.get(R.string.quote_whatsapp_prefill, item.card.title, fromName)
                    Text(
                        text = stringResource(R.string.quote_whatsapp),
                        modifier = Modifier
                            .clickable(role = Role.Button) {
                                // The support URL comes from app content and is null when content
                                // or support is missing; it is passed along as is.
                                opener.whatsapp(graph.appState.content?.support?.whatsappUrl, prefill)
                            }
                            .padding(vertical = 8.dp)
                            .testTag("tourquote.whatsapp"),
                        style = TextStyle(color = BkColor.azure2, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                // A generic error; the form keeps its values, so the user can tap the button
                // again.
                TourQuoteOutcome.Failed -> ErrorText(stringResource(R.string.quote_error))
                else -> Unit
            }

            // Read once and used both as the visible text and as contentDescription, so screen
            // readers still hear the label while the spinner replaces the text.
            val cta = stringResource(R.string.quote_cta)
            // Clicks are disabled while submitting, so repeated taps during a request do nothing.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 52.dp)
                    .background(BkColor.azure, RoundedCornerShape(14.dp))
                    .clickable(enabled = !submitting, role = Role.Button, onClick = ::submit)
                    .semantics { contentDescription = cta }
                    .testTag("tourquote.submit"),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner takes the text's place inside the same box, so the button keeps its
                // size.
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = cta,
                        style = TextStyle(color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }

            // The footer resource is formatted with fromName.
            Text(
                text = stringResource(R.string.quote_footer, fromName),
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(color = BkColor.muted, fontSize = 13.sp, lineHeight = 18.sp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shows the label in uppercase; the error flag only changes its colour to danger.
 */
@Composable
private fun Label(text: String, error: Boolean) {
    Text(
        text = text.uppercase(),
        style = TextStyle(
            color = if (error) BkColor.danger else BkColor.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        ),
    )
}

/**
 * Every error message shares the tag "tourquote.error", so a test lookup by that tag can match
 * more than one node.
 */
@Composable
private fun ErrorText(text: String) {
    Text(
        text = text,
        modifier = Modifier.testTag("tourquote.error"),
        style = TextStyle(color = BkCustomer.Colors.dangerInk, fontSize = 14.sp),
    )
}

/**
 * Wraps BasicTextField with a label above it; the label also becomes the field's
 * contentDescription, and the error flag colours both the label and the border.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    tag: String,
    error: Boolean,
    options: KeyboardOptions,
    singleLine: Boolean = true,
    onChange: (String) -> Unit,
) {
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(label, error)
        // The decoration box only centres the text vertically; there is no placeholder, so an
        // empty field shows only its label above.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(BkColor.card, shape)
                .border(1.dp, if (error) BkColor.danger else BkColor.line2, shape)
                .padding(horizontal = BkCustomer.Spacing.m)
                .semantics { contentDescription = label }
                .testTag(tag),
            singleLine = singleLine,
            textStyle = TextStyle(color = BkColor.ink, fontSize = 16.sp),
            keyboardOptions = options,
            cursorBrush = SolidColor(BkColor.azure),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) { inner() }
            },
        )
    }
}
