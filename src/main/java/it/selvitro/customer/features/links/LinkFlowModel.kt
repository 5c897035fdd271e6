/*
 * Turns an incoming link into the screen to show, by calling the links API and writing the result
 * into the Compose-observed stage. start() branches on the link's kind. Short links and short
 * review codes are resolved, the link is replaced, and start() runs again on the new link. The
 * public pay, accept, submit and refresh methods act only while the matching stage or link is
 * current, and they set busy around their calls. Every API failure other than cancellation ends in
 * a LinkOutcome, a web fallback, or a form error.
 */
package it.selvitro.customer.features.links

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.GroupOrder
import it.selvitro.customer.api.LastMinuteForm
import it.selvitro.customer.api.LinkPayStep
import it.selvitro.customer.api.LinkSummary
import it.selvitro.customer.api.LinksApi
import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.app.DeepLink
import it.selvitro.customer.app.DeepLinkRouter
import it.selvitro.customer.app.IncomingLink
import it.selvitro.customer.features.transfer.TransferPayResult
import java.util.concurrent.CancellationException

/**
 * State model for the deep / universal link destinations: maps an already
 * parsed [DeepLink] to a [LinkStage] through the [LinksApi] calls.
 *
 * [stage] is published as Compose state, so it drives the destination screens.
 */
class LinkFlowModel(
    incoming: IncomingLink,
    /** Current API, or null when none is available. */
    private val api: () -> LinksApi?,
    /** Read at call time so a sign-in after the tap is observed. */
    internal val isSignedIn: () -> Boolean,
    /** Seam onto the host's payment confirmation. */
    private val pay: suspend (PaymentSetup, String?) -> TransferPayResult,
) {
    /** Current parsed link; replaced when a short link or review code resolves. */
    var link: DeepLink = incoming.link
        internal set
    /** Address originally opened. */
    val originalUrl = incoming.url
    /** Web fallback: the original address, or a resolved short-link target that is a site URL. */
    var webUrl: String = incoming.url
        /**
         * Stays the opened address unless a short link resolves to a site URL. show() and the
         * trip-documents branch open this value on the web.
         */
        private set

    /** Current destination screen. */
    internal var stage by mutableStateOf<LinkStage>(LinkStage.Loading)
    /**
     * Set by the user-triggered actions only and cleared in their finally blocks, so it resets
     * even when the call throws or is cancelled.
     */
    var busy by mutableStateOf(false)
        private set
    /** Last validation or submit error of the current form. */
    var formError by mutableStateOf<String?>(null)
    /** Mutable last-minute checkout (drives two-way bindings). Seeded when the request loads. */
    var form by mutableStateOf(LastMinuteForm())

    /** Load/activate the destination for [link]. */
    suspend fun start() {
        // With no API the flow goes straight to the failed outcome, without passing through
        // Loading.
        val api = api() ?: run { stage = LinkStage.Outcome(LinkOutcome.Failed); return }
        // Reset on every call, including the re-entries from short-link and short-review
        // resolution, so the previous destination is never left on screen while loading.
        stage = LinkStage.Loading
        when (val l = link) {
            is DeepLink.Site -> stage = LinkStage.Web(l.url)
            is DeepLink.ShortLink -> resolveShort(api, l.code)
            is DeepLink.OperatorPage -> stage = LinkStage.OperatorProfile(l.slug)
            is DeepLink.Pay -> guard { proceed(api, api.payLink(l.requestId, isSignedIn())) }
            is DeepLink.GroupOrder -> guard { loadGroupOrder(api, l.groupId) }
            is DeepLink.GroupOffer -> guard { loadGroupOffer(api, l) }
            is DeepLink.Balance -> guard { loadBalance(api, l.requestId) }
            // The listed book is turned into a last-minute request first (LinkFlowModelStart.kt).
            is DeepLink.ListedBook -> guard { start(api, l) }
            is DeepLink.DispatchPay -> guard { runOffer(api, l.jobId, l.offerId, l.priceToken) }
            is DeepLink.LastMinute -> guard { loadLastMinute(api, l.requestId) }
            is DeepLink.Tracking -> refreshTracking()
            is DeepLink.ShortReview -> try {
                val token = api.reviewToken(l.code)
                // The short code is swapped for a review token and start() runs again, this time
                // taking the Review branch with the same error mapping.
                link = DeepLink.Review(token)
                start()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                stage = LinkStage.Outcome(reviewOutcome(e))
            }
            is DeepLink.Review -> try {
                val f = api.reviewForm(l.token)
                // A form that was already reviewed goes straight to its outcome, so the review
                // form is never opened.
                stage = if (f.alreadyReviewed) LinkStage.Outcome(LinkOutcome.ReviewAlready) else LinkStage.Review(f)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                stage = LinkStage.Outcome(reviewOutcome(e))
            }
            is DeepLink.TripDocuments ->
                // Trip documents are shown on the web.
                stage = LinkStage.Web(webUrl)
        }
    }

    /** Run a link operation and map any failure through [payOutcome] into the flow stage. */
    private suspend fun guard(block: suspend () -> Unit) {
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other exception
        // becomes an outcome through payOutcome and show().
        try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { show(payOutcome(e)) }
    }

    private fun show(outcome: LinkOutcome) {
        stage = when (outcome) {
            // These two outcomes have no screen of their own and open the web fallback instead.
            // For example, a Conflict with code "group_order" opens webUrl.
            LinkOutcome.NotFound, LinkOutcome.GroupOrder -> LinkStage.Web(webUrl)
            else -> LinkStage.Outcome(outcome)
        }
    }

    private suspend fun resolveShort(api: LinksApi, code: String) {
        try {
            var target = api.linkTarget(code)
            // The fallback moves to the target only when the target is a site URL. Otherwise it
            // keeps the original address.
            if (DeepLinkRouter.isSiteUrl(target)) webUrl = target
            val parsed = DeepLinkRouter.parse(target)
            // A target that does not parse, or parses back to the same link,
            // opens on the web.
            if (parsed == null || parsed == link) { stage = LinkStage.Web(webUrl); return }
            // The link is replaced before start() re-dispatches, so every later action reads the
            // resolved kind. A target equal to the current link was already sent to the web just
            // above, which keeps start() from re-entering on an unchanged link.
            link = parsed
            start()
        } catch (e: CancellationException) { throw e } catch (e: ApiError.NotFound) {
            // An unknown short code goes through show(), which opens it on the web. Every other
            // failure becomes Failed.
            show(LinkOutcome.NotFound)
        } catch (e: Exception) {
            stage = LinkStage.Outcome(LinkOutcome.Failed)
        }
    }

    /**
     * Either a payment step (finish) or a step that resolved into a group
     * order, which then becomes the current link and is loaded.
     */
    private suspend fun proceed(api: LinksApi, step: LinkPayStep) {
        // LinkPayStep leads either to payment or to a group order. The Payment branch pays with
        // the step's own guest token.
        when (step) {
            is LinkPayStep.Payment -> finish(step.link.payment, step.link.guestToken)
            is LinkPayStep.Group -> {
                // The link is set to the group order so that link matches the summary that
                // loadGroupOrder shows.
                link = DeepLink.GroupOrder(step.paymentGroupId)
                loadGroupOrder(api, step.paymentGroupId)
            }
        }
    }

    /** Pay the group order shown in the summary. */
    suspend fun payGroupOrder() {
        // Acts only while the group-order summary is the current stage. Otherwise it returns
        // without touching busy.
        val order = (stage as? LinkStage.GroupOrder)?.order ?: return
        val api = api() ?: return
        busy = true
        try {
            guard {
                val payLink = api.payGroupOrder(order.paymentGroupId, isSignedIn())
                finish(payLink.payment, payLink.guestToken)
            }
        } finally {
            busy = false
        }
    }

    /** Accept the previewed offer (or retry with a new price). */
    suspend fun acceptGroupOffer() {
        // Reads link instead of stage, so it still works after acceptNewPrice has switched the
        // stage to Loading.
        val offer = link as? DeepLink.GroupOffer ?: return
        val api = api() ?: return
        busy = true
        try {
            guard { acceptGroupOffer(api, offer) }
        } finally {
            busy = false
        }
    }

    /** Pay the balance shown in the summary. */
    suspend fun payBalance() {
        val info = (stage as? LinkStage.Balance)?.info ?: return
        val api = api() ?: return
        busy = true
        try {
            guard { payBalance(api, info) }
        } finally {
            busy = false
        }
    }

    /** Retry a changed-price action with the server-approved total. */
    suspend fun acceptNewPrice(total: Double) {
        when (val l = link) {
            is DeepLink.GroupOffer -> {
                // The copy carries the approved total as its price token, and acceptGroupOffer
                // then reads that updated link.
                link = l.copy(priceToken = total)
                stage = LinkStage.Loading
                acceptGroupOffer()
            }
            is DeepLink.DispatchPay -> {
                // runOffer needs the API up front. Without one the call returns before link or
                // stage change.
                val api = api() ?: return
                link = l.copy(priceToken = total)
                stage = LinkStage.Loading
                guard { runOffer(api, l.jobId, l.offerId, total) }
            }
            else -> {}
        }
    }

    /**
     * The group order the request belongs to, only when it is formable here
     * ([formGroup]). Reuses [known] when it is that group; a failed load
     * yields null.
     */
    internal suspend fun groupForForm(api: LinksApi, summary: LinkSummary, known: GroupOrder?): GroupOrder? {
        // A request outside any payment group opens its form without a group.
        val gid = summary.paymentGroupId ?: return null
        // Reusing the known order skips a second groupOrder call when it is the same group.
        if (known != null && known.paymentGroupId == gid) return formGroup(known)
        return try {
            // Any load error gives null, so the form still opens, just without its group.
            formGroup(api.groupOrder(gid, isSignedIn()))
        } catch (e: CancellationException) { throw e }
          catch (e: Exception) { null }
    }

    /**
     * Submit the last-minute form once it has no local error. A bad request
     * stays on the form with its code; other failures map to an outcome.
     */
    suspend fun submitLastMinute() {
        val summary = (stage as? LinkStage.LastMinute)?.summary ?: return
        // A local validation error is shown and the method returns before any network call,
        // leaving busy untouched.
        form.firstError?.let { formError = it; return }
        formError = null
        val api = api() ?: return
        busy = true
        try {
            try {
                // The server's reply goes through proceed, so it either pays or moves on to a
                // group order.
                proceed(api, api.submitLastMinute(summary.requestId, form, isSignedIn()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError.BadRequest) {
                // Only a bad request keeps the form stage, showing the server's code as the form
                // error.
                formError = e.code
            } catch (e: Exception) {
                show(payOutcome(e))
            }
        } finally {
            busy = false
        }
    }

    /** Run the payment and map its result onto the final outcome. */
    internal suspend fun finish(payment: PaymentSetup, guestToken: String?) {
        // pay suspends until the host's payment confirmation returns. The reference comes from the
        // result, then from the payment setup, then defaults to empty.
        stage = LinkStage.Outcome(
            when (val r = pay(payment, guestToken)) {
                is TransferPayResult.Paid -> LinkOutcome.Booked(r.ref ?: payment.ref.orEmpty())
                is TransferPayResult.Pending -> LinkOutcome.Pending(r.ref ?: payment.ref.orEmpty())
                TransferPayResult.Canceled -> LinkOutcome.Canceled
                is TransferPayResult.Failed -> LinkOutcome.Failed
            }
        )
    }

    /** (Re)load public tracking; a failed refresh keeps the tracking already shown. */
    suspend fun refreshTracking() {
        // Acts only when the current link is a tracking link. start() calls it for the first load
        // as well.
        val l = link as? DeepLink.Tracking ?: return
        val api = api() ?: return
        try {
            stage = LinkStage.Tracking(api.publicTracking(l.bookingId, l.token))
        } catch (e: CancellationException) { throw e } catch (e: ApiError.NotFound) {
            show(LinkOutcome.NotFound)
        } catch (e: Exception) {
            // Once tracking has been shown, a failed refresh leaves it as it was. Only a failed
            // first load shows Failed.
            if (stage !is LinkStage.Tracking) stage = LinkStage.Outcome(LinkOutcome.Failed)
        }
    }

    /**
     * Submit the review. A conflict means it was already reviewed; an
     * unauthorized token lands on the expired outcome.
     */
    suspend fun sendReview(rating: Int, comment: String, categories: List<String>, showName: Boolean) {
        // Acts only while the review form is shown.
        val form = (stage as? LinkStage.Review)?.form ?: return
        // A rating outside 1 to 5 is ignored silently, with no form error set.
        if (rating !in 1..5) return
        val api = api() ?: return
        busy = true
        try {
            try {
                api.submitReview(form.token, rating, comment, categories, showName)
                stage = LinkStage.Outcome(LinkOutcome.ReviewSent)
            } catch (e: CancellationException) { throw e } catch (e: ApiError.Conflict) {
                stage = LinkStage.Outcome(LinkOutcome.ReviewAlready)
            } catch (e: ApiError.Unauthorized) {
                stage = LinkStage.Outcome(LinkOutcome.ReviewExpired)
            } catch (e: Exception) {
                // A generic failure leaves the review form in place, so the user can send again.
                formError = "failed"
            }
        } finally {
            busy = false
        }
    }

    /**
     * Pure mappers with no model state. For example, a formable order needs at least two legs, one
     * of them "open", and a deposit such as 50.0, while a single-leg order yields null. payOutcome
     * matches only the code before the first colon, so "too_late:x" gives TooLate, and a code with
     * no colon is compared whole. An unknown conflict code gives Closed. reviewOutcome treats
     * NotFound and a Server error with status 410 as expired.
     */
    companion object {
        /** Only a multi-leg order with an open leg and a positive deposit is formable. */
        fun formGroup(order: GroupOrder): GroupOrder? =
            order.takeIf { it.legs.size > 1 && it.legs.any { leg -> leg.state == "open" } && it.deposit > 0.0 }

        /** Maps a pay-link failure to its outcome by error type and conflict code. */
        fun payOutcome(e: Exception): LinkOutcome = when (e) {
            is ApiError.NotFound -> LinkOutcome.NotFound
            is ApiError.Conflict -> when (e.code.substringBefore(':')) {
                "expired" -> LinkOutcome.Expired
                "no_balance" -> LinkOutcome.NoBalance
                "too_late" -> LinkOutcome.TooLate
                "already_paid" -> LinkOutcome.AlreadyPaid
                "payment_processing" -> LinkOutcome.Pending("")
                "group_order" -> LinkOutcome.GroupOrder
                else -> LinkOutcome.Closed
            }
            is ApiError.Unavailable -> if (e.code == "payment_processing") LinkOutcome.Pending("") else LinkOutcome.Failed
            else -> LinkOutcome.Failed
        }

        /** Review-link failure mapping (not found or 410 = expired). */
        fun reviewOutcome(e: Exception): LinkOutcome = when (e) {
            is ApiError.NotFound -> LinkOutcome.ReviewExpired
            is ApiError.Server -> if (e.status == 410) LinkOutcome.ReviewExpired else LinkOutcome.Failed
            else -> LinkOutcome.Failed
        }
    }
}
