/*
 * Pays a link's payment setup: the graph's payment sheet is shown with the intent fetched through
 * the links API, and once the sheet completes the payment status is polled with the same guest
 * token until it reads paid or the polling window runs out.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.LinksApi
import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.features.transfer.TransferPayResult
import it.selvitro.customer.features.transfer.TransferPayment
import it.selvitro.customer.payments.PaymentOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Time between two status checks after a completed sheet. */
private const val POLL_EVERY_MS = 1_000L

/** How long the status is checked before the payment counts as pending. */
private const val POLL_FOR_MS = 10_000L

/**
 * Present [setup] through [AppGraph.paymentPresenter], fetching the intent with
 * [LinksApi.stripeIntent] and the link's [guestToken]. Null when no payments config can be had.
 */
internal suspend fun payLinked(
    graph: AppGraph,
    links: LinksApi,
    setup: PaymentSetup,
    guestToken: String?,
): TransferPayResult? {
    val config = graph.paymentsConfig() ?: return null
    // The intent is fetched only when the presenter asks for it.
    return when (val done = graph.paymentPresenter.pay(setup, config) { links.stripeIntent(setup.paymentId, guestToken) }) {
        PaymentOutcome.Canceled -> TransferPayResult.Canceled
        is PaymentOutcome.Failed -> TransferPayResult.Failed(done.message)
        PaymentOutcome.Completed -> confirmLinked(links, setup, guestToken)
    }
}

/** Polls the payment status until it is paid or the polling window runs out. */
private suspend fun confirmLinked(links: LinksApi, setup: PaymentSetup, guestToken: String?): TransferPayResult {
    var waited = 0L
    while (true) {
        val s = try {
            links.paymentStatus(setup.paymentId, guestToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed status call counts as "not paid yet".
            null
        }
        if (s != null && TransferPayment.isPaid(s)) return TransferPayResult.Paid(s.ref ?: setup.ref)
        if (waited + POLL_EVERY_MS > POLL_FOR_MS) return TransferPayResult.Pending(setup.ref)
        delay(POLL_EVERY_MS)
        waited += POLL_EVERY_MS
    }
}
