/*
 * Supports the tour booking screen with summary and rating text, small state readers and writers,
 * profile prefill, and the send, back and tender actions. Sending runs validation, then a sign-in
 * check, then the checkout call, and raises a MutableState flag when sign-in is needed. Going back
 * moves through numbered steps held in a MutableState<Int>. The tender path validates the form,
 * creates a request, stores an offers route on the router and then calls the navigation callback.
 * Pay clicks either start a pending tender or send the booking.
 */
package it.selvitro.customer.features.product

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.CheckoutDrafting
import it.selvitro.customer.api.CheckoutRequesting
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.TourBooking
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.TenderOffersRoute
import it.selvitro.customer.features.transfer.TenderKind
import it.selvitro.customer.features.transfer.VerticalTenderButton
import it.selvitro.customer.features.transfer.VerticalTenderModel
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.payments.PaymentLauncher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The card image is used only when the gallery is empty.
 */
private fun heroUrl(detail: ProductDetail): String =
    detail.gallery.firstOrNull() ?: detail.card.imageUrl

/**
 * Builds the one-line booking summary, where a null date drops out through listOfNotNull; with a
 * date and 3 seats it reads as the weekday date label, " · ", and the many-people text.
 */
private fun summary(model: TourRequestModel, strings: Strings): String {
    val date = model.date
        ?.let { CalendarDay.parse(it) }
        ?.let { DateLabels.weekdayDayMonthYear(it, strings.language) }
    // A non-null ncc switches to the passenger plural forms through strings.count; otherwise 1
    // seat uses the singular resource and any other count is formatted into the many form.
    val people = if (model.ncc != null) {
        // NCC: count passengers, not people.
        strings.count(model.seats, R.string.product_passengers_one, R.string.product_passengers)
    } else if (model.seats == 1) {
        strings.get(R.string.form_tour_people_one)
    } else {
        strings.get(R.string.form_tour_people_many, model.seats)
    }
    return listOfNotNull(date, people).joinToString(" · ")
}

private fun ratingText(rating: Double, reviews: Int, strings: Strings): String {
    // Locale-aware: DateLabels.javaLocale(strings.language).
    val value = if (rating == Math.rint(rating)) {
        rating.toInt().toString()
    } else {
        String.format(DateLabels.javaLocale(strings.language), "%.1f", rating)
    }
    return "★ $value · ${strings.count(reviews, R.string.product_review_count_one, R.string.product_review_count)}"
}

// Accessors for the flow's step, flag and data states.
private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBookings(state: MutableState<Map<String, TourBooking>>): Map<String, TourBooking> = state.value

private fun readText(state: MutableState<String>): String = state.value

// Fills the form from the signed-in traveller's profile, fetching it once if it isn't cached.
private suspend fun prefillFromProfile(graph: AppGraph, model: TourRequestModel) {
    // Signed-out users get no prefill and no profile fetch.
    if (!graph.session.isSignedIn()) return
    // A cached profile is used first; otherwise the fetched one is stored in graph.account.profile
    // so later calls reuse it.
    val profile: TravelerProfile? = graph.account.profile ?: try {
        val fetched = graph.accountApi.profile()
        graph.account.profile = fetched
        fetched
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    if (profile != null) {
        model.prefill(profile)
    }
}

private suspend fun submit(
    model: TourRequestModel,
    graph: AppGraph,
    launcher: PaymentLauncher,
    needLogin: MutableState<Boolean>,
) {
    // A validation error is shown through setError and stops the send before the sign-in check or
    // any network call.
    model.validationError()?.let {
        model.setError(it)
        return
    }
    if (!graph.session.isSignedIn()) {
        writeFlag(needLogin, true)
        return
    }
    try {
        model.submit(graph.api as CheckoutDrafting, graph.accountApi as CheckoutRequesting, launcher)
    } catch (e: ApiError.Unauthorized) {
        writeFlag(needLogin, true)
    }
}

private fun onSend(
    model: TourRequestModel,
    scope: CoroutineScope,
    graph: AppGraph,
    launcher: PaymentLauncher,
    needLogin: MutableState<Boolean>,
) {
    model.startSend(scope) { submit(model, graph, launcher, needLogin) }
}

private fun goBack(model: TourRequestModel, onBack: () -> Unit, step: MutableState<Int>) {
    // Back does nothing while the model is busy; at step 1 or after completion it leaves the flow,
    // otherwise it moves back one step, e.g. 3 to 2.
    if (!model.isBusy()) {
        if (model.isDone() || readCount(step) == 1) onBack() else writeCount(step, readCount(step) - 1)
    }
}

// ── Tender ─────────────────────────────────────────────────────────────────

private suspend fun tenderStartBlock(
    model: TourRequestModel, graph: AppGraph, tender: VerticalTenderModel, strings: Strings,
    onOpenTenderOffers: () -> Unit, step: MutableState<Int>, needLogin: MutableState<Boolean>, needCard: MutableState<Boolean>,
) {
    // An invalid form goes back to step 3 to show the error.
    model.validationError()?.let {
        model.setError(it)
        writeCount(step, 3)
        return
    }
    // A signed-out session raises both the login and card flags, as the Unauthorized catch below
    // also does.
    if (!graph.session.isSignedIn()) {
        writeFlagB(needLogin, true)
        writeFlag(needCard, true)
        return
    }
    // A missing date, or a phone that e164 cannot turn into a number, ends the attempt without
    // setting any error.
    val date = model.date ?: return
    val contact = TourRequestRules.e164(model.phone) ?: return
    try {
        // A null id means no request was created, so no route is stored and no navigation happens.
        val id = tender.start(
            graph.transferLive,
            model.checkoutItem(date),
            model.name,
            contact,
            model.note,
            strings,
        ) ?: return
        // A request was sent: open the offers for it.
        graph.router.setTender(TenderOffersRoute(id, TenderKind.EXPERIENCE.wire))
        // The route is set on the router before the callback runs, so the offers screen can read
        // it.
        onOpenTenderOffers()
    } catch (e: ApiError.Unauthorized) {
        writeFlagB(needLogin, true)
        writeFlag(needCard, true)
    }
}

private fun onTenderClick(
    scope: CoroutineScope,
    model: TourRequestModel,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    onOpenTenderOffers: () -> Unit,
    step: MutableState<Int>,
    needLogin: MutableState<Boolean>,
    needCard: MutableState<Boolean>,
) {
    // The launched job is not kept, so it is not cancelled by anything in this code.
    scope.launch {
        tenderStartBlock(model, graph, tender, strings, onOpenTenderOffers, step, needLogin, needCard)
    }
}

@Composable
private fun TourBookingTenderButton(
    model: TourRequestModel,
    tender: VerticalTenderModel,
    scope: CoroutineScope,
    graph: AppGraph,
    strings: Strings,
    onOpenTenderOffers: () -> Unit,
    needLogin: MutableState<Boolean>,
    needCard: MutableState<Boolean>,
    step: MutableState<Int>,
) {
    // Shown only for request-type experiences once a date is chosen.
    if (model.experience != null && model.date != null && model.action == TourRequestModel.Action.Request) {
        // The click lambda is rebuilt only when one of these keys changes.
        val onClick = remember(scope, model, step, graph, tender, strings, onOpenTenderOffers) {
            { onTenderClick(scope, model, graph, tender, strings, onOpenTenderOffers, step, needLogin, needCard) }
        }
        // The button is disabled while the model is busy.
        VerticalTenderButton(
            tender,
            !model.isBusy(),
            onClick,
        )
    }
}

// A pending tender is started first; otherwise the booking is sent.
private fun onPayClick(
    scope: CoroutineScope,
    model: TourRequestModel,
    sendScope: CoroutineScope,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    onOpenTenderOffers: () -> Unit,
    step: MutableState<Int>,
    needCard: MutableState<Boolean>,
    postChargePending: MutableState<Boolean>,
    launcher: PaymentLauncher,
) {
    // The pending flag is cleared before the launch, so a second tap sends the booking instead;
    // the flag also fills the login slot of tenderStartBlock, so a sign-in problem sets it again.
    if (readFlagB(postChargePending)) {
        writeFlagB(postChargePending, false)
        scope.launch { tenderStartBlock(model, graph, tender, strings, onOpenTenderOffers, step, postChargePending, needCard) }
    } else {
        // Here submit receives needCard as its flag, so that flag is what gets raised when sign-in
        // is required.
        model.startSend(sendScope) { submit(model, graph, launcher, needCard) }
    }
}
