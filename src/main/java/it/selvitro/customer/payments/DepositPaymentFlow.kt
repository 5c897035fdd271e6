/*
 * Takes a booking's deposit from intent to confirmed or pending: it reads the payments config
 * once, loads the deposit intent, hands it to the presenter, and polls status after the sheet
 * completes. The presenter gets the client secret through a callback, so the Stripe intent is
 * fetched only if the presenter asks for it. Both network try blocks rethrow CancellationException
 * before the generic catch, so cancelling the caller's coroutine still stops the flow.
 */
package it.selvitro.customer.payments

import it.selvitro.customer.R
import it.selvitro.customer.api.DepositPayments
import it.selvitro.customer.api.PaymentStatus
import it.selvitro.customer.api.PaymentsConfig
import it.selvitro.customer.app.Strings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Runs the advance-payment flow for an existing booking [ref].
 *
 * Loads the deposit PaymentIntent for the booking, hands it to the [PaymentPresenting], then polls
 * [DepositPayments.paymentStatus] until the payment reports as paid. A Canceled / Failed sheet yields
 * [DepositFlowResult.Canceled] / [DepositFlowResult.Failed]; a payment that isn't reported paid within
 * [pollForMs] returns [DepositFlowResult.Pending]. A failure loading the deposit intent is mapped through
 * [DepositFlowResult.of]; errors while polling are retried on the next tick.
 */
class DepositPaymentFlow(
    private val api: DepositPayments,
    private val presenter: PaymentPresenting,
    /** Payments-config provider; null ⇒ payments unavailable. */
    private val config: suspend () -> PaymentsConfig?,
    private val strings: Strings,
    private val pollEveryMs: Long = 1_000L,
    private val pollForMs: Long = 10_000L,
) : PaymentLauncher {

  override suspend fun run(ref: String): DepositFlowResult {
    val failed = strings.get(R.string.tours_short_err_pay)

    // No payments config ⇒ payments unavailable.
    val cfg = config() ?: return DepositFlowResult.Failed(failed)

    // Only this load maps errors through DepositFlowResult.of, passing the offline-check text as
    // tooLate, while a missing config short-circuits to the generic failure.
    val intent = try {
      api.depositIntent(ref)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return DepositFlowResult.of(
        e,
        ref = ref,
        offline = strings.get(R.string.system_offline_check),
        failed = failed,
      )
    }

    val paymentId = intent.payment.paymentId

    // The lambda captures paymentId, so the presenter can call it later without holding a
    // reference to the intent.
    return when (val outcome = presenter.pay(intent.payment, cfg) { api.stripeIntent(paymentId) }) {
      is PaymentOutcome.Canceled -> DepositFlowResult.Canceled
      is PaymentOutcome.Failed -> DepositFlowResult.Failed(outcome.message ?: failed)
      PaymentOutcome.Completed -> {
        // The intent's own ref wins over the caller's ref, falling back to the caller's when the
        // intent has none.
        val bookingRef = intent.payment.ref ?: ref
        confirm(paymentId, bookingRef)
      }
    }
  }

  /** Poll the payment status until it reports paid, or give up as pending after [pollForMs]. */
  private suspend fun confirm(paymentId: String, ref: String): DepositFlowResult {
    var waitedMs = 0L
    while (true) {
      val status = try {
        api.paymentStatus(paymentId)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A null status is treated the same as an unpaid one, so the timeout check below still
        // applies.
        null // transient — retry on the next tick
      }
      if (status != null && status.isPaid()) {
        // The status ref is preferred, then the ref confirm received.
        return DepositFlowResult.Booked(ref = status.ref ?: ref)
      }
      // With the defaults, the status is queried at 0, 1000, … 10000 ms. At 10000 ms, 10000 + 1000
      // > 10000 gives Pending after 11 queries. If pollEveryMs exceeds pollForMs, only one query
      // is made.
      if (waitedMs + pollEveryMs > pollForMs) {
        return DepositFlowResult.Pending(ref = ref)
      }
      delay(pollEveryMs)
      waitedMs += pollEveryMs
    }
  }

  // A payment is "paid" once the gateway settled it (`succeeded`/`captured`) or the booking itself
  // is already confirmed.
  private fun PaymentStatus.isPaid(): Boolean =
    status == "succeeded" || status == "captured" || bookingStatus == "confirmed"
}
