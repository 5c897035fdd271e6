/*
 * Shows one incoming link as a full-screen flow above the app: a fresh LinkFlowViewModel per
 * link, a bar with the close arrow, and one step per LinkStage (loading, outcome, last-minute
 * form, group offer, group order, review, balance, tracking, web and the new-price prompt). The
 * operator page stage shows the operator profile screen instead. Buttons hand their work to the
 * model through vm.run, so the calls live in the view model's scope and end when the flow closes.
 */
package it.selvitro.customer.features.links

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.api.BalanceInfo
import it.selvitro.customer.api.GroupOffer
import it.selvitro.customer.api.GroupOrder
import it.selvitro.customer.api.PublicTracking
import it.selvitro.customer.api.ReviewForm
import it.selvitro.customer.app.IncomingLink
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkFilterChip
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.form.FormField
import it.selvitro.customer.features.form.FormPhoneField
import it.selvitro.customer.features.transfer.OperatorProfileScreen
import it.selvitro.customer.features.transfer.OperatorProfileViewModel
import it.selvitro.customer.features.transfer.TransferLiveCopy
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money

/**
 * The flow for [incoming], shown over the app until [onClose]. Each link gets its own
 * [ViewModelStore], so a new link starts afresh and closing the flow cancels its calls.
 */
@Composable
fun LinkFlowScreen(incoming: IncomingLink, onClose: () -> Unit) {
    // The app graph is read from the composition and passed into both view model factories below.
    val graph = LocalAppGraph.current
    val context = LocalContext.current
    // Keyed on [incoming], so a different link object gets a new owner with an empty
    // ViewModelStore, while recompositions for the same link keep the existing one. It uses plain
    // remember, so the owner lives only as long as this composition holds the value.
    val owner = remember(incoming) {
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }
    // When the owner leaves the composition, or is replaced because a new link arrived, clear()
    // tears down every view model in its store. That cancels their viewModelScope and so any calls
    // still running.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // The factory runs only when this store has no LinkFlowViewModel yet, so graph and incoming
    // are captured once per owner.
    val vm = viewModel(viewModelStoreOwner = owner) { LinkFlowViewModel(graph, incoming) }
    val model = vm.model
    // The actions object is rebuilt whenever vm, context or onClose changes. A caller that passes
    // a new onClose lambda on each recomposition therefore rebuilds it each time.
    val actions = remember(vm, context, onClose) { Actions(graph, model, vm, context, onClose) }
    // System back closes the whole flow from any stage, including the operator page. It never
    // steps back to an earlier stage.
    BackHandler(onBack = onClose)

    // The stage decides the whole screen. The operator page is taken out first because it replaces
    // the link bar and the scrolling column; every other stage shares them.
    when (val stage = model.stage) {
        // The operator page brings its own bar and scrolling.
        is LinkStage.OperatorProfile -> {
            // The key includes the slug, so each operator gets its own profile view model in the
            // link's store. All of them are cleared along with the flow.
            val profile = viewModel(viewModelStoreOwner = owner, key = "operator.${stage.slug}") {
                OperatorProfileViewModel(graph, stage.slug)
            }
            // Back on the profile page calls onClose, so it leaves the whole link flow, not just
            // the profile.
            OperatorProfileScreen(vm = profile, onBack = onClose)
        }
        else -> Column(Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.link")) {
            BkSubScreenBar(title = stringResource(R.string.lk_title), onBack = onClose)
            // weight(1f) gives the scrolling column all the height below the bar. The scroll
            // modifier comes before the insets and the page padding, so that padding is part of
            // the scrolled content and scrolls along with the steps.
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = BkCustomer.Spacing.page, vertical = BkCustomer.Spacing.l),
                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            ) {
                // The OperatorProfile branch below only keeps this when exhaustive. That stage
                // never reaches it, because the outer when handles it first.
                when (stage) {
                    // Loading shows a 28 dp spinner centred in a fixed 240 dp tall box.
                    LinkStage.Loading -> Box(Modifier.fillMaxWidth().height(240.dp).testTag("link.loading"), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BkColor.azure, modifier = Modifier.size(28.dp))
                    }
                    is LinkStage.Outcome -> OutcomeStep(stage.outcome, vm, actions)
                    is LinkStage.LastMinute -> LastMinuteStep(stage, model, vm)
                    is LinkStage.GroupOffer -> GroupOfferStep(stage.offer, model, vm)
                    is LinkStage.GroupOrder -> GroupOrderStep(stage.order, model, vm)
                    is LinkStage.Review -> ReviewStep(stage.form, model, vm)
                    is LinkStage.Balance -> BalanceStep(stage.info, model, vm)
                    is LinkStage.Tracking -> TrackingStep(stage.tracking, vm)
                    is LinkStage.Web -> actions.WebStep(stage.url)
                    is LinkStage.Repriced -> RepricedStep(stage, model, vm, onClose)
                    is LinkStage.OperatorProfile -> Unit
                }
            }
        }
    }
}

/** A card with a [title], a [body] and the step's [content]; [style] tags it for tests. */
@Composable
internal fun Message(
    style: String,
    title: String,
    body: String,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // [style] is used only as the card's test tag; it has no effect on the card's look.
    BkCustomerCard(Modifier.fillMaxWidth().testTag(style), padding = 20.dp) {
        Text(
            title,
            modifier = Modifier.semantics { heading() },
            style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
        )
        // The body is always drawn, muted, directly under the heading.
        Text(body, style = TextStyle(color = BkColor.muted, fontSize = 16.sp))
        // A small spacer separates the text from the step's buttons. It is added even when
        // [content] is empty.
        Spacer(Modifier.height(BkCustomer.Spacing.s))
        // The step's content runs inside the card's column, so buttons stack under the body text.
        content()
    }
}

/** Title and body of each outcome. */
private fun outcomeCopy(outcome: LinkOutcome): Pair<Int, Int> = when (outcome) {
    is LinkOutcome.Booked -> R.string.lk_out_booked_title to R.string.lk_out_booked_body
    is LinkOutcome.Pending -> R.string.lk_out_pending_title to R.string.lk_out_pending_body
    // Booked and Pending are matched with is because they carry a ref. The rest are compared as
    // single values. There is no else branch, so this when has to name every outcome.
    LinkOutcome.GroupOrder -> R.string.lk_group_order_title to R.string.lk_out_group_order_body
    LinkOutcome.AlreadyPaid -> R.string.lk_out_already_paid_title to R.string.lk_out_already_paid_body
    LinkOutcome.Expired -> R.string.lk_out_expired_title to R.string.lk_out_expired_body
    LinkOutcome.TooLate -> R.string.lk_out_too_late_title to R.string.lk_out_too_late_body
    LinkOutcome.NoBalance -> R.string.lk_out_no_balance_title to R.string.lk_out_no_balance_body
    LinkOutcome.NotFound -> R.string.lk_out_not_found_title to R.string.lk_out_not_found_body
    LinkOutcome.Closed -> R.string.lk_out_closed_title to R.string.lk_out_closed_body
    LinkOutcome.Canceled -> R.string.lk_out_canceled_title to R.string.lk_out_canceled_body
    LinkOutcome.Failed -> R.string.lk_out_failed_title to R.string.lk_out_failed_body
    LinkOutcome.ReviewSent -> R.string.lk_out_review_sent_title to R.string.lk_out_review_sent_body
    LinkOutcome.ReviewAlready -> R.string.lk_out_review_already_title to R.string.lk_out_review_already_body
    LinkOutcome.ReviewExpired -> R.string.lk_out_review_expired_title to R.string.lk_out_review_expired_body
}

/**
 * The end of a flow: a booked or pending payment offers its trip, a pending one can be checked
 * again, a failure can be retried, and the dead ends offer the WhatsApp contact.
 */
@Composable
private fun OutcomeStep(outcome: LinkOutcome, vm: LinkFlowViewModel, actions: Actions) {
    // The pair holds resource ids, which are turned into text by stringResource when the Message
    // is built.
    val (title, body) = outcomeCopy(outcome)
    // Only Booked and Pending carry a ref; every other outcome gets an empty string. The blank
    // check below then hides the reference and the trip button, including for a Booked or Pending
    // whose ref is blank.
    val ref = when (outcome) {
        is LinkOutcome.Booked -> outcome.ref
        is LinkOutcome.Pending -> outcome.ref
        else -> ""
    }
    Message(style = "link.outcome", title = stringResource(title), body = stringResource(body)) {
        if (ref.isNotBlank()) {
            Text(stringResource(R.string.lk_ref, ref), style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            // The view-trip button hands the ref to the actions object, which handles what opening
            // the trip means.
            BkPrimaryButton(
                text = stringResource(R.string.lk_view_trip),
                onClick = { actions.openTrip(ref) },
                modifier = Modifier.testTag("link.viewTrip"),
            )
        }
        // Pending offers a second check, and Failed offers a retry plus the WhatsApp contact.
        // TooLate, Closed and Expired get only the WhatsApp contact, and every other outcome adds
        // nothing here.
        when (outcome) {
            is LinkOutcome.Pending -> BkGhostButton(
                text = stringResource(R.string.lk_check_again),
                onClick = { vm.run { startFlowFromOutcomeTop() } },
                modifier = Modifier.testTag("link.checkAgain"),
            )
            LinkOutcome.Failed -> {
                BkPrimaryButton(
                    text = stringResource(R.string.common_retry),
                    onClick = { vm.run { startFlowFromOutcomeButton() } },
                    modifier = Modifier.testTag("link.retry"),
                )
                actions.WhatsAppButton()
            }
            LinkOutcome.TooLate, LinkOutcome.Closed, LinkOutcome.Expired -> actions.WhatsAppButton()
            else -> Unit
        }
        // The close button is shown for every outcome and always comes last in the card.
        BkGhostButton(
            text = stringResource(R.string.common_close),
            onClick = actions.onClose,
            modifier = Modifier.testTag("link.close"),
        )
    }
}

/** "From → To" of a route. */
private fun route(from: String, to: String): String = "$from → $to"

/** Date ("Tue 22 Dec") and time joined, leaving out whichever is missing. */
private fun whenText(date: String?, time: String?, language: String): String? =
    listOfNotNull(date?.let { CalendarDay.parse(it)?.let { d -> DateLabels.weekdayDayMonth(d, language) } ?: it }, time)
        .joinToString(" ").ifBlank { null }

/** An ISO date-time as "Thu 24 Dec 12:00"; an unparsable one as it came. */
private fun dateTimeText(iso: String, language: String): String =
    TransferLiveCopy.instant(iso)?.let { DateLabels.weekdayDayMonthTime(it, language) } ?: iso

/** A card headed by [title] listing [lines], blank ones left out. */
@Composable
private fun SummaryCard(title: String, lines: List<String?>, tag: String) {
    // The card is tagged with [tag] so tests can find each summary.
    BkCustomerCard(Modifier.fillMaxWidth().testTag(tag)) {
        Text(title, style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
        // Null and blank lines are dropped before drawing, so the !! in the loop only sees
        // non-null strings. The remaining lines keep their list order.
        lines.filterNot { it.isNullOrBlank() }.forEach { line ->
            Text(line!!, style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
        }
    }
}

/** A checkbox with its [label]; the whole row toggles. */
@Composable
private fun CheckRow(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target and carries the Checkbox role. The checkbox's own
    // onCheckedChange is null, so the box is not a second click target, and the row reads as one
    // checkbox.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, modifier = Modifier.padding(start = BkCustomer.Spacing.s), style = TextStyle(color = BkColor.ink, fontSize = 15.sp))
    }
}

/** An error line under a form. */
@Composable
private fun ErrorLine(text: String) {
    // Every form error line shares one test tag, link.formError.
    Text(text, modifier = Modifier.testTag("link.formError"), style = TextStyle(color = BkColor.danger, fontSize = 15.sp, fontWeight = FontWeight.Medium))
}

/**
 * The text of a form error: the [LastMinuteForm.firstError][it.selvitro.customer.api.LastMinuteForm.firstError]
 * keys, the review's "failed", or a server code.
 */
@Composable
private fun formErrorText(key: String): String = when (key) {
    "nome" -> stringResource(R.string.lk_lm_err_name)
    "email" -> stringResource(R.string.lk_lm_err_email)
    "telefono" -> stringResource(R.string.lk_lm_err_phone)
    "pickup" -> stringResource(R.string.lk_lm_err_pickup)
    "dropoff" -> stringResource(R.string.lk_lm_err_dropoff)
    "numeroVolo" -> stringResource(R.string.lk_lm_err_flight)
    "termini" -> stringResource(R.string.lk_lm_err_terms)
    "failed" -> stringResource(R.string.lk_review_err)
    else -> stringResource(R.string.lk_err_code, key)
}

/** The last-minute request: its summary, its group's legs, and the guest's details form. */
@Composable
private fun LastMinuteStep(stage: LinkStage.LastMinute, model: LinkFlowModel, vm: LinkFlowViewModel) {
    // The language formats the dates and euro amounts. The strings feed the vehicle wording.
    val language = LocalAppLanguage.current
    val strings = rememberStrings()
    // Missing fields produce null lines, which SummaryCard drops. For example, with no vehicle and
    // no deposit the card shows the route, the date and time, the pax and the total. A date
    // CalendarDay cannot parse is shown as it came.
    val s = stage.summary
    SummaryCard(
        title = route(s.fromName, s.toName),
        lines = listOf(
            whenText(s.date, s.time, language),
            s.vehicle?.let { TransferLiveCopy.offerVehicle(null, it, strings) },
            s.pax?.let { stringResource(R.string.lk_pax, it) },
            s.total?.let { stringResource(R.string.lk_total, Money.eurExact(it, language)) },
            s.deposit?.let { stringResource(R.string.lk_deposit, Money.eurExact(it, language)) },
        ),
        tag = "link.lm.summary",
    )
    // The group's legs appear only when the stage carries a group, and they sit between the
    // summary and the form.
    stage.group?.let { GroupLegs(it) }
    // This local copy only feeds the displayed values. Every edit writes model.form.copy back into
    // the model, so each change builds on the model's latest form rather than on this snapshot.
    val form = model.form
    BkCustomerCard(Modifier.fillMaxWidth().testTag("link.lm.form")) {
        Text(stringResource(R.string.lk_lm_title), style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
        FormField(
            label = stringResource(R.string.lk_lm_name),
            value = form.name,
            onValueChange = { model.form = model.form.copy(name = it) },
            testTag = "link.lm.name",
        )
        // The email field appears only when the form says an email is needed.
        if (form.needsEmail) {
            FormField(
                label = stringResource(R.string.lk_lm_email),
                value = form.email,
                onValueChange = { model.form = model.form.copy(email = it) },
                testTag = "link.lm.email",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
        }
        // The phone is kept in the form as the one prefix-and-number string that FormPhoneField
        // splits and joins.
        FormPhoneField(
            label = stringResource(R.string.lk_lm_phone),
            value = form.phone,
            onValueChange = { model.form = model.form.copy(phone = it) },
            testTag = "link.lm.phone",
        )
        FormField(
            label = stringResource(R.string.lk_lm_pickup),
            value = form.pickupAddress,
            onValueChange = { model.form = model.form.copy(pickupAddress = it) },
            testTag = "link.lm.pickup",
        )
        FormField(
            label = stringResource(R.string.lk_lm_dropoff),
            value = form.dropoffAddress,
            onValueChange = { model.form = model.form.copy(dropoffAddress = it) },
            testTag = "link.lm.dropoff",
        )
        // The box counts as checked for any pickupType other than "address". Toggling writes
        // "flight" or "address", so ticking and then unticking leaves "address".
        CheckRow(stringResource(R.string.lk_lm_by_flight), form.pickupType != "address", "link.lm.byFlight") {
            model.form = model.form.copy(pickupType = if (it) "flight" else "address")
        }
        // The flight number and the unknown-flight box appear whenever pickupType is not
        // "address".
        if (form.pickupType != "address") {
            FormField(
                label = stringResource(R.string.lk_lm_flight),
                value = form.pickupValue,
                onValueChange = { model.form = model.form.copy(pickupValue = it) },
                testTag = "link.lm.flight",
            )
            // Unticking the flight box changes only pickupType. The flight number and
            // pickupUnknown keep their values in the form while they are hidden.
            CheckRow(stringResource(R.string.lk_lm_flight_unknown), form.pickupUnknown, "link.lm.flightUnknown") {
                model.form = model.form.copy(pickupUnknown = it)
            }
        }
        CheckRow(stringResource(R.string.lk_lm_child_seat), form.childSeat, "link.lm.childSeat") {
            model.form = model.form.copy(childSeat = it)
        }
        // The child-seat note appears only while the child seat is ticked. Unticking hides it, but
        // the note text stays in the form.
        if (form.childSeat) {
            FormField(
                label = stringResource(R.string.lk_lm_child_seat_note),
                value = form.childSeatNote,
                onValueChange = { model.form = model.form.copy(childSeatNote = it) },
                testTag = "link.lm.childSeatNote",
            )
        }
        FormField(
            label = stringResource(R.string.lk_lm_luggage),
            value = form.luggage,
            onValueChange = { model.form = model.form.copy(luggage = it) },
            testTag = "link.lm.luggage",
        )
        // The terms box writes acceptedTerms straight into the form. The form is submitted with
        // whatever value it holds.
        CheckRow(stringResource(R.string.lk_lm_terms), form.acceptedTerms, "link.lm.terms") {
            model.form = model.form.copy(acceptedTerms = it)
        }
    }
    // An error line appears only while model.formError is set. formErrorText maps the key to its
    // words.
    model.formError?.let { ErrorLine(formErrorText(it)) }
    // Submit runs submitLastMinuteAction through vm.run, and the button's loading state follows
    // model.busy.
    BkPrimaryButton(
        text = stringResource(R.string.lk_lm_submit),
        onClick = { vm.run { submitLastMinuteAction() } },
        loading = model.busy,
        modifier = Modifier.testTag("link.lm.submit"),
    )
}

/** One card per leg of a group order. */
@Composable
private fun GroupLegs(order: GroupOrder) {
    // Each leg card is tagged with its index, so tests address the legs as link.leg.0, link.leg.1,
    // and so on.
    val language = LocalAppLanguage.current
    val strings = rememberStrings()
    order.legs.forEachIndexed { i, leg ->
        SummaryCard(
            title = route(leg.fromName, leg.toName),
            lines = listOf(
                whenText(leg.date, leg.time, language),
                leg.vehicle?.let { TransferLiveCopy.offerVehicle(null, it, strings) },
                leg.pax?.let { stringResource(R.string.lk_pax, it) },
                leg.total?.let { stringResource(R.string.lk_total, Money.eurExact(it, language)) },
            ),
            tag = "link.leg.$i",
        )
    }
}

/** A group order: its legs and totals, and the deposit to pay. */
@Composable
private fun GroupOrderStep(order: GroupOrder, model: LinkFlowModel, vm: LinkFlowViewModel) {
    // Total, deposit and balance are always listed. The guest name, the ref and the payment
    // deadline appear only when present, and an unparsable deadline is shown as it came.
    val language = LocalAppLanguage.current
    SummaryCard(
        title = stringResource(R.string.lk_group_order_title),
        lines = listOf(
            order.guestName,
            order.ref?.let { stringResource(R.string.lk_ref, it) },
            stringResource(R.string.lk_total, Money.eurExact(order.total, language)),
            stringResource(R.string.lk_deposit, Money.eurExact(order.deposit, language)),
            stringResource(R.string.lk_balance, Money.eurExact(order.balance, language)),
            order.paymentDeadline?.let { stringResource(R.string.lk_pay_by, dateTimeText(it, language)) },
        ),
        tag = "link.groupOrder",
    )
    // The legs follow the order summary, one card each.
    GroupLegs(order)
    // The pay button's label shows the deposit, the amount this step asks for, and it runs
    // payGroupOrderAction.
    BkPrimaryButton(
        text = stringResource(R.string.lk_pay_amount, Money.eurExact(order.deposit, language)),
        onClick = { vm.run { payGroupOrderAction() } },
        loading = model.busy,
        modifier = Modifier.testTag("link.groupOrder.pay"),
    )
}

/** An operator's offer for a group: its legs, its total and the accept button. */
@Composable
private fun GroupOfferStep(offer: GroupOffer, model: LinkFlowModel, vm: LinkFlowViewModel) {
    // The language formats the amounts and pickup times, and the strings feed the vehicle wording.
    val language = LocalAppLanguage.current
    val strings = rememberStrings()
    // The offer card has only one possible line. With no total it shows the title alone.
    SummaryCard(
        title = stringResource(R.string.lk_group_offer_title),
        lines = listOf(offer.total?.let { stringResource(R.string.lk_total, Money.eurExact(it, language)) }),
        tag = "link.groupOffer",
    )
    // Each leg's pickupAt is an ISO date-time shown through dateTimeText, so an unparsable value
    // is printed as it came.
    offer.legs.forEachIndexed { i, leg ->
        SummaryCard(
            title = route(leg.fromName, leg.toName),
            lines = listOf(
                leg.pickupAt?.let { dateTimeText(it, language) },
                leg.vehicle?.let { TransferLiveCopy.offerVehicle(null, it, strings) },
                leg.pax?.let { stringResource(R.string.lk_pax, it) },
                leg.total?.let { stringResource(R.string.lk_total, Money.eurExact(it, language)) },
            ),
            tag = "link.leg.$i",
        )
    }
    // Accepting runs acceptGroupOfferAction, and the button's loading state follows model.busy.
    BkPrimaryButton(
        text = stringResource(R.string.lk_group_offer_accept),
        onClick = { vm.run { acceptGroupOfferAction() } },
        loading = model.busy,
        modifier = Modifier.testTag("link.groupOffer.accept"),
    )
}

/** The balance still due on a booking, and the button that pays it. */
@Composable
private fun BalanceStep(info: BalanceInfo, model: LinkFlowModel, vm: LinkFlowViewModel) {
    // The language formats the date and the amount.
    val language = LocalAppLanguage.current
    // The route line is never dropped, even with empty names, because route("", "") gives " → ",
    // which is not blank.
    SummaryCard(
        title = stringResource(R.string.lk_balance_title),
        lines = listOf(
            route(info.fromName, info.toName),
            whenText(info.date, info.time, language),
            info.ref?.let { stringResource(R.string.lk_ref, it) },
            info.amount?.let { stringResource(R.string.lk_balance, Money.eurExact(it, language)) },
        ),
        tag = "link.balance",
    )
    // The label names the amount when it is known, otherwise it is the plain pay text. Both run
    // payBalanceAction.
    BkPrimaryButton(
        text = info.amount?.let { stringResource(R.string.lk_pay_amount, Money.eurExact(it, language)) } ?: stringResource(R.string.lk_pay),
        onClick = { vm.run { payBalanceAction() } },
        loading = model.busy,
        modifier = Modifier.testTag("link.balance.pay"),
    )
}

/** The server changed the price: accept the new total or leave. */
@Composable
private fun RepricedStep(stage: LinkStage.Repriced, model: LinkFlowModel, vm: LinkFlowViewModel, onClose: () -> Unit) {
    // The language formats the new total shown in the body.
    val language = LocalAppLanguage.current
    Message(
        style = "link.repriced",
        title = stringResource(R.string.lk_repriced_title),
        body = stringResource(R.string.lk_repriced_body, Money.eurExact(stage.newTotal, language)),
    ) {
        // The whole stage is passed to acceptRepricedStageAction, so the action receives the
        // repriced stage it was shown.
        BkPrimaryButton(
            text = stringResource(R.string.lk_repriced_accept),
            onClick = { vm.run { acceptRepricedStageAction(stage) } },
            loading = model.busy,
            modifier = Modifier.testTag("link.repriced.accept"),
        )
        // Close calls onClose directly and ends the flow without accepting the new price.
        BkGhostButton(text = stringResource(R.string.common_close), onClick = onClose, modifier = Modifier.testTag("link.close"))
    }
}

/** A review category key in words; an unknown key as it came. */
@Composable
private fun reviewCategory(key: String): String = when (key) {
    "guide" -> R.string.lk_review_cat_guide
    "organisation" -> R.string.lk_review_cat_organisation
    "value" -> R.string.lk_review_cat_value
    "punctuality" -> R.string.lk_review_cat_punctuality
    "driving" -> R.string.lk_review_cat_driving
    "vehicle" -> R.string.tours_ncc_vehicle_label
    "skipper" -> R.string.lk_review_cat_skipper
    "boat" -> R.string.trips_vertical_boat
    "pickup" -> R.string.rental_checkout_pickup
    "cleanliness" -> R.string.lk_review_cat_cleanliness
    "location" -> R.string.common_location
    "host" -> R.string.lk_review_cat_host
    else -> null
}?.let { stringResource(it) } ?: key

/** The review form: a rating of one to five stars, categories, a comment and the name choice. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReviewStep(form: ReviewForm, model: LinkFlowModel, vm: LinkFlowViewModel) {
    // Rating, comment and name choice use rememberSaveable keyed on the form's token. They survive
    // recreation, and they reset to 0, empty and true when a form with another token arrives.
    var rating by rememberSaveable(form.token) { mutableIntStateOf(0) }
    var comment by rememberSaveable(form.token) { mutableStateOf("") }
    var showName by rememberSaveable(form.token) { mutableStateOf(true) }
    // The picked categories also reset when the token changes. They are held with remember rather
    // than rememberSaveable.
    val picked = remember(form.token) { mutableStateListOf<String>() }
    // The form's own title is used when present; the subtitle, the person's name and the ref are
    // listed only when present.
    SummaryCard(
        title = form.title ?: stringResource(R.string.lk_review_title),
        lines = listOf(form.subtitle, form.personName, form.ref?.let { stringResource(R.string.lk_ref, it) }),
        tag = "link.review",
    )
    BkCustomerCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.lk_review_rating), style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
        // Tapping star n sets the rating to n, and every star up to the rating turns amber. For
        // example, a rating of 3 colours stars 1 to 3 and greys 4 and 5. No tap brings the rating
        // back to 0.
        Row {
            (1..5).forEach { n ->
                val label = stringResource(R.string.lk_review_star, n)
                IconButton(onClick = { rating = n }, modifier = Modifier.testTag("link.review.star$n")) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = label,
                        tint = if (n <= rating) BkColor.amber else BkColor.line2,
                        modifier = Modifier.size(32.dp),
                    )
                }
            }
        }
        // The categories heading and chips appear only when the form offers categories.
        if (form.categories.isNotEmpty()) {
            Text(stringResource(R.string.lk_review_categories), style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s), verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s)) {
                // Each chip toggles its key in and out of picked. The list therefore keeps the
                // order in which keys were added, and each key appears at most once.
                form.categories.forEach { c ->
                    BkFilterChip(
                        label = reviewCategory(c),
                        selected = c in picked,
                        onClick = { if (c in picked) picked.remove(c) else picked.add(c) },
                        modifier = Modifier.testTag("link.review.category.$c"),
                    )
                }
            }
        }
        // The comment lives only in this step's saved state until it is sent.
        FormField(
            label = stringResource(R.string.lk_review_comment),
            value = comment,
            onValueChange = { comment = it },
            testTag = "link.review.comment",
        )
        // The label names the default name when the form has one, otherwise it uses the generic
        // wording.
        CheckRow(
            form.defaultName?.let { stringResource(R.string.lk_review_show_name_as, it) } ?: stringResource(R.string.lk_review_show_name),
            showName,
            "link.review.showName",
        ) { showName = it }
    }
    // A send error shows above the button, mapped through formErrorText, for example "failed".
    model.formError?.let { ErrorLine(formErrorText(it)) }
    // The button is enabled only for a rating from 1 to 5, so it stays off until a star is tapped.
    // picked.toList() passes a copy of the categories as they are at the moment of the tap.
    BkPrimaryButton(
        text = stringResource(R.string.lk_review_send),
        onClick = { vm.run { sendReviewAction(rating, comment, picked.toList(), showName) } },
        loading = model.busy,
        enabled = rating in 1..5,
        modifier = Modifier.testTag("link.review.send"),
    )
}

/** The states of a ride that is over: its tracking will not start any more. */
private val RIDE_OVER = setOf("completed", "cancelled", "refunded", "expired", "no_show", "declined")

/** A ride's state in words: its live phases, else its booking's status as the trips list words it; null when unknown. */
@Composable
private fun trackState(state: String): String? = when (state) {
    "en_route_to_pickup" -> R.string.lk_track_en_route
    "on_board" -> R.string.lk_track_on_board
    "pending_request" -> R.string.trips_status_pending
    "awaiting_deposit" -> R.string.trips_status_deposit_due
    "confirmed", "driver_assigned" -> R.string.trips_status_confirmed
    "completed" -> R.string.trips_status_completed
    "cancelled" -> R.string.trips_status_cancelled
    "refunded" -> R.string.trips_status_refunded
    "expired" -> R.string.trips_status_expired
    "no_show" -> R.string.trips_status_no_show
    "declined" -> R.string.trips_status_declined
    "disputed" -> R.string.trips_status_disputed
    else -> null
}?.let { stringResource(it) }

/** Public tracking of a ride: its state, the pickup, the ETA and the last position, with refresh. */
@Composable
private fun TrackingStep(t: PublicTracking, vm: LinkFlowViewModel) {
    // The inactive line is shown only when tracking is off and the ride is not over. For example,
    // "confirmed" while inactive shows it, and "completed" does not. The pickup joins its label
    // and time with " · ". The ETA km are formatted in Locale.ROOT to one decimal, so 3.46 becomes
    // "3.5". The update line is dropped when instant gives null.
    SummaryCard(
        title = stringResource(R.string.lk_track_title),
        lines = listOf(
            t.ref?.let { stringResource(R.string.lk_ref, it) },
            trackState(t.state)?.let { stringResource(R.string.lk_track_state, it) },
            if (t.active || t.state in RIDE_OVER) null else stringResource(R.string.lk_track_inactive),
            t.pickup?.let { p -> listOfNotNull(p.label, p.time).joinToString(" · ").ifBlank { null } }
                ?.let { stringResource(R.string.lk_track_pickup, it) },
            t.eta?.let { stringResource(R.string.lk_track_eta, it.minutes, String.format(java.util.Locale.ROOT, "%.1f", it.km)) },
            t.position?.updatedAt?.let(TransferLiveCopy::instant)?.let { stringResource(R.string.lk_track_updated, DateLabels.time(it)) },
            if (t.position?.stale == true) stringResource(R.string.lk_track_stale) else null,
        ),
        tag = "link.tracking",
    )
    // Refresh runs refreshTrackingAction. This button has no loading state, so it can be tapped
    // again while a refresh is running.
    BkGhostButton(
        text = stringResource(R.string.lk_track_refresh),
        onClick = { vm.run { refreshTrackingAction() } },
        modifier = Modifier.testTag("link.tracking.refresh"),
    )
}
