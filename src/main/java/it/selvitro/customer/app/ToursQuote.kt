/*
 * Sends a tour quote request through the current account backend and turns the reply, or the
 * error, into the outcome the quote sheet shows.
 */
package it.selvitro.customer.app

import it.selvitro.customer.api.AccountApiContract
import it.selvitro.customer.api.TourQuoteRequest
import it.selvitro.customer.api.TourQuoting
import it.selvitro.customer.features.tours.TourQuoteOutcome
import java.util.concurrent.CancellationException

/** Tour quotes over the account backend that [api] returns at call time. */
class ToursQuote(private val api: () -> AccountApiContract) {
    /**
     * Sends [request]. A backend without tour quotes, and any error other than cancellation,
     * become an outcome through [TourQuoteOutcome.of].
     */
    suspend fun submit(request: TourQuoteRequest): TourQuoteOutcome = try {
        val quoting = api() as? TourQuoting ?: throw IllegalStateException("tour quote non disponibile")
        TourQuoteOutcome.of(quoting.requestTourQuote(request))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        TourQuoteOutcome.of(e)
    }
}
