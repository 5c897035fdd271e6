/*
 * Declares one suspending call that turns a TourQuoteRequest into a TourQuoteResult.
 */
package it.selvitro.customer.api

interface TourQuoting {
    /** Submits a tour quote request. */
    suspend fun requestTourQuote(request: TourQuoteRequest): TourQuoteResult
}
