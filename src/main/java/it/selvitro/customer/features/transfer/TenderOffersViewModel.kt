/*
 * Backs a tender offers screen with Compose state that the UI reads and the methods below write.
 * poll and pollChat are long-running suspend loops that the caller runs in its own scope; poll
 * repeatedly calls refresh, which replaces view and records confirmation. choose, payHeld and
 * relaunch share one actionJob, so only one of them runs at a time, and each ends by refreshing
 * the view. The edit and cancel sheet runs separately, guarded by sheetBusy. Whether the tender
 * belongs to a guest is looked up afresh from graph.guestTenders under the current jobId, and the
 * guest token, when present, is passed to every API call.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.api.TenderStatus
import it.selvitro.customer.api.TenderView
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives the tender offers screen: polls the tender, accepts offers, pays held
 * tenders, relaunches, and runs the edit/cancel sheet.
 */
class TenderOffersViewModel(
    private val graph: AppGraph,
    jobId: String,
    private val pollEveryMs: Long = 5_000L,
    /** The kind the screen was opened as; see [TenderKind.of]. */
    private val openedAs: TenderKind = TenderKind.TRANSFER,
) : ViewModel() {

    /**
     * Lets callers pass a kind while keeping the same 5-second poll interval as the primary
     * constructor's default.
     */
    constructor(graph: AppGraph, jobId: String, kind: TenderKind) : this(graph, jobId, 5_000L, kind)

    /** Replaced when the tender is relaunched. */
    var jobId by mutableStateOf(jobId)
        private set

    /**
     * Null until the first successful refresh, and reset to null after a relaunch so the old
     * tender is not shown under the new id.
     */
    var view by mutableStateOf<TenderView?>(null)
        private set
    /**
     * Cleared by a successful refresh. On failure view keeps its last good value, so both can be
     * non-null at once.
     */
    var error by mutableStateOf<ApiError?>(null)
        private set
    /** Why an accept, payment or relaunch did not land, as shown to the customer. */
    var notice by mutableStateOf<String?>(null)
    /** Which offer is being acted on (or [HELD] / [RELAUNCH]), for its button's spinner. */
    var busyOffer by mutableStateOf<String?>(null)
        private set

    /**
     * A held offer's checkout, kept so the customer can retry payment without
     * re-choosing an offer.
     */
    private var held: PaymentSetup? = null

    /** Resolved from the loaded view and the kind the screen was opened as. */
    val kind: TenderKind get() = TenderKind.of(view, openedAs)

    /** The stored guest tender for this job, or null for an account booking. */
    private val guest: GuestTender? get() = graph.guestTenders.find(jobId)

    /**
     * Recomputed on every read from the store under the current jobId. A non-null token marks a
     * guest tender, which blocks relaunch and enables pollChat.
     */
    val guestToken: String? get() = guest?.guestToken
    val guestEmail: String? get() = guest?.email

    /** Confirmed either locally or by the server's status. */
    val isConfirmed: Boolean
        get() = confirmedRef != null || view?.status == TenderStatus.CONFIRMED

    /** A held checkout exists and the tender is still awaiting payment. */
    val canPayHeld: Boolean
        get() = held != null && view?.status == TenderStatus.AWAITING_PAYMENT

    /** Set once the tender is confirmed; empty when no ref is known. */
    var confirmedRef by mutableStateOf<String?>(null)
        private set

    /** A payment is still pending; cleared on confirmation. */
    var pending by mutableStateOf(false)
        private set

    /**
     * The graph members are passed as lambdas rather than values, so they are read only when
     * TransferPayment invokes them.
     */
    private val payment = TransferPayment(
        api = { graph.transferLive },
        presenter = { graph.paymentPresenter },
        config = { graph.paymentsConfig() },
    )

    /** Unseen messages on the guest tender chat. `null` = not available. */
    var chatUnread by mutableStateOf<Int?>(null)
        private set

    // ── Edits & cancellation ──────────────────────────────────────────────────

    enum class RequestSheet { EDIT, CANCEL }

    /** Open edit/cancel sheet, or null. */
    var requestSheet by mutableStateOf<RequestSheet?>(null)
        private set
    /**
     * Built from the tender's route in openEdit and only sent by sendEdit.
     */
    var editForm by mutableStateOf<TenderEditForm?>(null)
        private set
    /**
     * Publicly settable so the cancel sheet can bind to it; openCancel resets it and cancelNote
     * each time the sheet opens.
     */
    var cancelReason by mutableStateOf<CancelReason?>(null)
    var cancelNote by mutableStateOf("")
    /**
     * True while an edit or cancel request is in flight; dismissRequestSheet and both send methods
     * refuse to act while it is set.
     */
    var sheetBusy by mutableStateOf(false)
        private set
    var sheetError by mutableStateOf<String?>(null)
        private set

    /**
     * Polls the guest tender chat's unread count. Stops for good on 404 or 409;
     * other failures keep the last known count and retry on the next tick.
     */
    suspend fun pollChat() {
        // Without a guest token or a conversations API there is nothing to poll, so the loop never
        // starts and chatUnread stays null.
        val token = guestToken ?: return
        val api = graph.conversationsApi ?: return
        while (true) {
            try {
                chatUnread = api.guestTenderChat(jobId, token, peek = true).unread
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError.NotFound) {
                chatUnread = null
                return
            } catch (e: ApiError.Conflict) {
                chatUnread = null
                return
            } catch (e: Exception) {
                // transport/5xx — keep the last known state, retry next tick
            }
            // Reached after success and after transport failures alike, so every kept-alive cycle
            // waits the full CHAT_POLL_MS.
            delay(CHAT_POLL_MS)
        }
    }

    /** Refreshes until the tender is confirmed, handled by the team or cancelled. */
    suspend fun poll() {
        // A failed refresh only sets error and leaves the status unchanged, so the loop keeps
        // polling through failures.
        while (true) {
            refresh()
            val s = view?.status
            // isConfirmed is checked as well as status because refresh, or a paid checkout, may
            // already have set confirmedRef.
            if (
                isConfirmed ||
                s == TenderStatus.HANDLED_BY_TEAM ||
                s == TenderStatus.CANCELLED_BY_YOU
            ) break
            delay(pollEveryMs)
        }
    }

    suspend fun refresh() {
        try {
            val fresh = graph.transferLive.tenderView(jobId, guestToken)
            view = fresh
            error = null
            // Confirmation is recorded from the server's own ref, which markConfirmed prefers over
            // any earlier one.
            if (fresh.status == TenderStatus.CONFIRMED) markConfirmed(fresh.ref)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Anything that is not already an ApiError is wrapped as ApiError.Server(-1), so error
            // only ever holds an ApiError.
            error = e as? ApiError ?: ApiError.Server(-1)
        }
    }

    /**
     * Fire-and-forget refresh; it does not restart poll if that loop has already ended.
     */
    fun retry() {
        viewModelScope.launch { refresh() }
    }

    /**
     * Accepts the offer and, when the tender then awaits payment, presents the
     * checkout. Failures become [notice]; the view is refreshed either way.
     */
    fun choose(offer: TenderView.Offer, strings: Strings) {
        // actionJob is shared with payHeld and relaunch, so a tap on any of them while another is
        // active is ignored.
        val existing = actionJob
        if (existing != null && existing.isActive) return
        // Clear the previous notice before a new attempt.
        notice = null
        actionJob = viewModelScope.launch {
            // Set inside the coroutine and held through the checkout that pay presents, so the
            // chosen offer's button spins until payment finishes.
            busyOffer = offer.offerId
            try {
                val outcome = graph.transferLive.acceptTenderOffer(
                    jobId = jobId,
                    offerId = offer.offerId,
                    priceToken = offer.priceToken,
                    guestToken = guestToken,
                )
                when (outcome.outcome) {
                    // Accepted but not yet paid: present the checkout.
                    "awaiting_payment" -> {
                        val setup = outcome.payment
                        if (setup != null) {
                            // Stored before presenting, so if the checkout is cancelled or fails,
                            // payHeld can reopen it while the tender still awaits payment.
                            held = setup
                            pay(setup, strings)
                        } else {
                            // No checkout to present; refresh the view.
                            refresh()
                        }
                    }
                    // The price changed; refresh to show the new one.
                    "repriced" -> {
                        notice = strings.get(
                            if (kind.isVertical) R.string.garavert_live_repriced
                            else R.string.transferlive_live_repriced,
                        )
                        refresh()
                    }
                    "closed" -> {
                        notice = strings.get(R.string.transferlive_live_closed)
                        refresh()
                    }
                    else -> refresh()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the last colon-separated segment of the code is compared: for example
                // "offer:unavailable" yields "unavailable", and a code with no colon is compared
                // whole.
                notice = when {
                    // An `unavailable` conflict means the offer is gone.
                    e is ApiError.Conflict &&
                        e.code.substringAfterLast(':') == "unavailable" ->
                            strings.get(R.string.transferlive_live_closed)
                    else -> paymentNotice(e, strings)
                }
                refresh()
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner never sticks.
                busyOffer = null
            }
        }
    }

    /** Re-presents the held checkout. */
    fun payHeld(strings: Strings) {
        // Returns silently when no checkout has been held, e.g. before any offer was accepted.
        val setup = held ?: return
        val existing = actionJob
        if (existing != null && existing.isActive) return
        actionJob = viewModelScope.launch {
            busyOffer = HELD
            try {
                pay(setup, strings)
            } finally {
                busyOffer = null
            }
        }
    }

    /**
     * Every result branch ends in refresh, so the screen reflects the server after the checkout
     * whatever happened.
     */
    private suspend fun pay(setup: PaymentSetup, strings: Strings) {
        val result = try {
            payment.pay(setup, guestToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors thrown by the payment flow are folded into Failed so they share the notice
            // path below.
            TransferPayResult.Failed(paymentNotice(e, strings))
        }
        when (result) {
            is TransferPayResult.Paid -> {
                // Prefer the payment's ref, fall back to the tender's.
                markConfirmed(result.ref ?: view?.ref)
                // markConfirmed runs first, so isConfirmed is true even if this refresh still
                // reports the old status.
                refresh()
            }
            is TransferPayResult.Pending -> {
                // The outcome arrives through later refreshes.
                pending = true
                refresh()
            }
            TransferPayResult.Canceled -> refresh() // nothing paid
            is TransferPayResult.Failed -> {
                notice = result.message
                    ?: strings.get(R.string.tours_short_err_pay)
                refresh()
            }
        }
    }

    /**
     * Guest payments being unavailable get their own message; everything else
     * goes through the shared mapper.
     */
    private fun paymentNotice(e: Throwable, strings: Strings): String =
        if (e is ApiError.Unavailable && e.code == "guest_payments_unavailable") {
            // Matched only on this exact code; other Unavailable errors fall through to
            // TransferLiveCopy.
            strings.get(R.string.transferlive_live_payment_unavailable)
        } else {
            TransferLiveCopy.error(e, strings)
        }

    /** Records the confirmation, and in the guest tender store for a guest tender. */
    private fun markConfirmed(ref: String?) {
        // Keeps the first known ref: with ref null, confirmedRef null and view.ref "X" the result
        // is "X"; with no view it becomes empty, which is still non-null, so isConfirmed turns
        // true.
        confirmedRef = ref ?: confirmedRef ?: view?.ref.orEmpty()
        pending = false
        // The store receives the ref argument as given, which may be null, not the resolved
        // confirmedRef.
        if (guest != null) graph.guestTenders.markConfirmed(jobId, ref)
    }

    /** Relaunches the tender under a new job id. Not available to guests. */
    fun relaunch(strings: Strings) {
        val existing = actionJob
        if (existing != null && existing.isActive) return
        // Guest tenders cannot be relaunched; the call returns without touching notice or
        // busyOffer.
        if (guestToken != null) return
        actionJob = viewModelScope.launch {
            busyOffer = RELAUNCH
            try {
                // jobId changes only if the call succeeds, and from then on guest lookups, polling
                // and every action use the new id.
                jobId = graph.transferLive.relaunchTender(jobId)
                view = null
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notice = TransferLiveCopy.error(e, strings)
            } finally {
                busyOffer = null
            }
        }
    }

    /** Both sheets are gated by the tender's `can` flags; editing is transfer-only. */
    fun openEdit() {
        // Vertical kinds never get the edit sheet, whatever the tender's flags say.
        if (kind.isVertical) return
        // Requires the edit flag, at least one edit left and a route; with editsLeft 0 the sheet
        // simply does not open.
        val route = view?.takeIf { it.can.canEdit && it.can.editsLeft > 0 }?.route ?: return
        editForm = TenderEditForm(route)
        sheetError = null
        requestSheet = RequestSheet.EDIT
    }

    fun openCancel() {
        // A null view or flag counts as not cancellable.
        if (view?.can?.canCancel != true) return
        cancelReason = null
        cancelNote = ""
        sheetError = null
        requestSheet = RequestSheet.CANCEL
    }

    fun dismissRequestSheet() {
        // Dismissal is refused while a request is in flight, so its result cannot land on a closed
        // sheet.
        if (!sheetBusy) requestSheet = null
    }

    fun sendEdit(strings: Strings) {
        val form = editForm ?: return
        if (sheetBusy) return
        // Unchanged forms are rejected locally without a network call.
        if (!form.hasChanges) {
            sheetError = strings.get(R.string.gara_err_nothing_changed)
            return
        }
        viewModelScope.launch {
            sheetBusy = true
            sheetError = null
            try {
                graph.transferLive.editTender(jobId, form.body(), guestToken)
                // The sheet closes only on success; on failure it stays open with sheetError set.
                requestSheet = null
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                sheetError = GaraCopy.requestError(e, strings)
            } finally {
                sheetBusy = false
            }
        }
    }

    fun sendCancel(strings: Strings) {
        if (sheetBusy) return
        viewModelScope.launch {
            sheetBusy = true
            sheetError = null
            try {
                // The reason is optional: with none chosen, a null wire value is sent alongside
                // the note.
                graph.transferLive.cancelTender(jobId, cancelReason?.wire, cancelNote, guestToken)
                requestSheet = null
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                sheetError = GaraCopy.requestError(e, strings)
            } finally {
                sheetBusy = false
            }
        }
    }

    /**
     * Single slot shared by choose, payHeld and relaunch; the edit and cancel requests are not
     * tracked here.
     */
    private var actionJob: Job? = null

    /**
     * The sentinels below are compared against busyOffer by the UI, so they must not collide with
     * real offer ids.
     */
    companion object {
        /** Interval between guest chat polls. */
        const val CHAT_POLL_MS = 15_000L

        /** [busyOffer] sentinel: the held checkout is being paid. Not an offer id. */
        const val HELD = "held"

        /** [busyOffer] sentinel: the tender is being relaunched. Not an offer id. */
        const val RELAUNCH = "relaunch"
    }
}
