/*
 * Decides when the Trips list offers to pay a deposit, and maps the outcome of the deposit flow to
 * a banner text and chip tone. Callers check shows, run the deposit flow, and then pass its result
 * to notice.
 */
package it.selvitro.customer.features.trips

import it.selvitro.core.design.BkChipTone
import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.payments.DepositFlowResult

/**
 * Gate + banner wording for settling a tour/boat deposit from the Trips list: an
 * `awaiting_deposit` booking still needs the deposit.
 */
object TripPay {
    /** Tour + boat only. */
    val verticals = setOf(TripSummary.Vertical.TOUR, TripSummary.Vertical.BOAT)

    /** The pay CTA appears only on an unpaid tour/boat booking that is not in the past. */
    fun shows(trip: TripSummary): Boolean =
        trip.vertical in verticals && trip.status == TripSummary.Status.AWAITING_DEPOSIT && !trip.isPast

    /**
     * The banner for a finished settle attempt, or null when nothing needs surfacing (a
     * cancel).
     */
    fun notice(result: DepositFlowResult, s: Strings): Pair<String, BkChipTone>? = when (result) {
        // A cancel returns null, so no banner appears. Every other outcome yields a text and a
        // tone.
        DepositFlowResult.Canceled -> null
        is DepositFlowResult.Booked -> s.get(R.string.tours_short_booked) to BkChipTone.Ok
        is DepositFlowResult.Pending -> s.get(R.string.tours_short_payment_pending) to BkChipTone.Amber
        is DepositFlowResult.Failed -> result.message to BkChipTone.Danger
        // Unavailable and Expired both use the danger tone with fixed strings, whereas Failed
        // shows the message carried by the result.
        DepositFlowResult.Unavailable ->
            s.get(R.string.tours_short_err_full) to BkChipTone.Danger
        DepositFlowResult.Expired ->
            s.get(R.string.tours_short_err_expired) to BkChipTone.Danger
    }
}
