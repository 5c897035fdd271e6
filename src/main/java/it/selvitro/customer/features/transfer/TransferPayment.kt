/*
 * Runs a transfer payment. It loads the payments config and hands the setup to the presenter,
 * along with a callback that fetches the payment intent. It then maps the sheet outcome to a
 * result. Only a completed sheet leads to confirm, which checks the tender status every
 * pollEveryMs. Polling stops on the first paid status or once the window is used up.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.api.PaymentStatus
import it.selvitro.customer.api.PaymentsConfig
import it.selvitro.customer.api.TransferLiveCalls
import it.selvitro.customer.payments.PaymentOutcome
import it.selvitro.customer.payments.PaymentPresenting
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Presents the transfer payment sheet via [PaymentPresenting] and, once the
 * sheet completes, polls the tender-status endpoint until the payment is
 * reported paid. A cancelled sheet yields [TransferPayResult.Canceled]; if no
 * paid signal arrives within [pollForMs] the result is
 * [TransferPayResult.Pending].
 */
class TransferPayment(
    private val api: () -> TransferLiveCalls,
    private val presenter: () -> PaymentPresenting,
    private val config: suspend () -> PaymentsConfig?,
    private val pollEveryMs: Long = 1_000L,
    private val pollForMs: Long = 10_000L,
) {
    /**
     * Run the payment sheet for [setup]. After a completed sheet, polls for
     * paid up to [pollForMs].
     */
    suspend fun pay(setup: PaymentSetup, guestToken: String?): TransferPayResult {
        // A null config ends the flow as Failed(null) before any sheet is shown.
        val cfg = config() ?: return TransferPayResult.Failed(null)
        // The intent call sits inside the lambda, so api() runs only if the presenter invokes it.
        return when (val done = presenter().pay(setup, cfg, {
            api().tenderStripeIntent(setup.paymentId, guestToken)
        })) {
            PaymentOutcome.Canceled -> TransferPayResult.Canceled
            is PaymentOutcome.Failed -> TransferPayResult.Failed(done.message)
            PaymentOutcome.Completed -> confirm(setup, guestToken)
        }
    }

    /** Polls the tender status until it is paid or the polling window runs out. */
    private suspend fun confirm(setup: PaymentSetup, guestToken: String?): TransferPayResult {
        var waited = 0L
        while (true) {
            val s = try {
                api().tenderPaymentStatus(setup.paymentId, guestToken)
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation stops polling instead of being swallowed
                // like a failed status call.
                throw e
            } catch (e: Exception) {
                null
            }
            // A failed status call counts as "not paid yet" and polling goes on.
            if (s != null && isPaid(s)) return TransferPayResult.Paid(s.ref ?: setup.ref)
            // With the defaults of 1000 and 10000, status is checked at waited = 0, 1000, …,
            // 10000, which is eleven calls. After the check at 10000, 11000 > 10000 returns
            // Pending.
            if (waited + pollEveryMs > pollForMs) return TransferPayResult.Pending(setup.ref)
            delay(pollEveryMs)
            waited += pollEveryMs
        }
    }

    companion object {
        /** Paid = the booking confirmed, or the payment succeeded or was captured. */
        fun isPaid(status: PaymentStatus): Boolean =
            status.status == "succeeded" || status.status == "captured" || status.bookingStatus == "confirmed"
    }
}
