/*
 * Turns what a quote call produced into the one state the sheet shows. of(result) reads the
 * outcome string of a successful reply, and of(error) reads a thrown error, so a caller needs
 * both. Unknown strings and unexpected errors fall through to Failed.
 */
package it.selvitro.customer.features.tours

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TourQuoteResult

/** What the sheet shows afterwards. */
sealed interface TourQuoteOutcome {
    /**
     * The request is with operators, not confirmed with them. `ref` identifies the request.
     */
    data class Tender(val operators: Int, val ref: String?) : TourQuoteOutcome

    /** The request was priced. */
    data object Priced : TourQuoteOutcome

    /** No operator is available for the request. */
    data object NoOperators : TourQuoteOutcome

    /**
     * The date is too soon for a quote, refused at the API.
     */
    data object TooClose : TourQuoteOutcome

    /**
     * A field the traveller can fix, named by itself.
     */
    data class Invalid(val problem: TourQuoteForm.Problem?) : TourQuoteOutcome

    /** The session is no longer authorized: route to sign-in. */
    data object SignIn : TourQuoteOutcome

    /**
     * Any other result or error.
     */
    data object Failed : TourQuoteOutcome

    companion object {
        /**
         * Matching is on exact lowercase strings; a tender without an operators count shows 0, and
         * ref may stay null.
         */
        fun of(result: TourQuoteResult): TourQuoteOutcome = when (result.outcome) {
            "priced" -> Priced
            "tender" -> Tender(result.operators ?: 0, result.ref)
            "no_operators" -> NoOperators
            else -> Failed
        }

        /**
         * Only the BadRequest codes that match a form field become Invalid, naming DATE, NAME or
         * PHONE; too_close gets its own state, and any other code is Failed.
         */
        fun of(error: Throwable): TourQuoteOutcome = when (error) {
            is ApiError.BadRequest -> when (error.code) {
                "too_close" -> TooClose
                "invalid_date" -> Invalid(TourQuoteForm.Problem.DATE)
                "invalid_name" -> Invalid(TourQuoteForm.Problem.NAME)
                "invalid_phone" -> Invalid(TourQuoteForm.Problem.PHONE)
                else -> Failed
            }
            is ApiError.Unauthorized -> SignIn
            else -> Failed
        }
    }
}
