/*
 * Chooses the status pill, and the respond-by text, for a trip in the trips list. The list-taking
 * pill resolves the linked leg through TripSections.linkedLeg, the overload with linked handles
 * the one case that needs that leg, and every other trip falls to the status-only overload, whose
 * exhaustive when gives each status a label, tone and icon, or no pill for UNKNOWN. Pending
 * requests take their wording from pendingText, which prefers a live offers count for transfers
 * and otherwise uses wording chosen by vertical.
 */
package it.selvitro.customer.features.trips

import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.PillTone
import it.selvitro.customer.features.booking.RequestCopy
import it.selvitro.customer.format.Money

/** Maps a trip's status to the status pill shown for it. */
object TripStatusStyle {

    /** True for a refunded trip. */
    fun outlined(trip: TripSummary): Boolean = trip.status == TripSummary.Status.REFUNDED

    /** True for an upcoming confirmed transfer that has no driver assigned yet. */
    fun driverToBeAssigned(trip: TripSummary): Boolean =
        trip.vertical == TripSummary.Vertical.TRANSFER &&
            trip.status == TripSummary.Status.CONFIRMED &&
            trip.driver == null &&
            !trip.isPast

    /** The pill for a trip, resolving its linked leg from [list]. */
    fun pill(trip: TripSummary, list: List<TripSummary>, s: Strings): TripPill? =
        pill(trip, TripSections.linkedLeg(trip, list), s)

    /**
     * The pill with the [linked] leg already resolved. A pending transfer return without total
     * or tender takes its wording from a linked outbound leg, or else shows the generic pending
     * text.
     */
    fun pill(trip: TripSummary, linked: TripSummary?, s: Strings): TripPill? {
        // A pending transfer return with neither total nor tender has nothing of its own to word
        // the pill from, so its text comes from the linked leg instead.
        val returnOracleBlind = trip.status == TripSummary.Status.PENDING_REQUEST &&
            trip.vertical == TripSummary.Vertical.TRANSFER &&
            trip.leg == TripSummary.Leg.RETURN &&
            trip.total == null &&
            trip.tender == null
        if (returnOracleBlind) {
            // Only a linked outbound leg lends its wording; a null or non-outbound linked leg
            // falls to the generic pending text.
            if (linked != null && linked.leg == TripSummary.Leg.OUTBOUND) {
                // Uses the outbound's total the same way pendingTextByVertical uses a transfer's
                // own total: no total means awaiting a quote, a total means awaiting offers.
                val label = if (linked.total == null) {
                    s[R.string.trips_status_awaiting_quote]
                } else {
                    s[R.string.trips_status_awaiting_offers]
                }
                return TripPill(label, PillTone.Amber, TripPillIcon.CLOCK)
            }
            return TripPill(s[R.string.trips_status_pending], PillTone.Amber, TripPillIcon.CLOCK)
        }
        // Every other trip is styled from its own status alone; linked is not used further.
        return pill(trip, s)
    }

    /**
     * As an expression, the when must cover every Status, so a new status fails compilation until
     * it gets a branch here.
     */
    fun pill(trip: TripSummary, s: Strings): TripPill? = when (trip.status) {
        TripSummary.Status.CONFIRMED, TripSummary.Status.DRIVER_ASSIGNED ->
            // DRIVER_ASSIGNED shows the same pill as CONFIRMED.
            TripPill(s[R.string.trips_status_confirmed], PillTone.Ok, TripPillIcon.CONFIRMED)
        TripSummary.Status.AWAITING_DEPOSIT ->
            TripPill(s[R.string.trips_status_deposit_due], PillTone.Amber, TripPillIcon.CLOCK)

        // Pending requests are the only status whose label varies with the trip's data, through
        // pendingText.
        TripSummary.Status.PENDING_REQUEST -> TripPill(pendingText(trip, s), PillTone.Amber, TripPillIcon.CLOCK)
        TripSummary.Status.COMPLETED -> TripPill(s[R.string.trips_status_completed], PillTone.Neutral, TripPillIcon.CHECK)
        TripSummary.Status.CANCELLED -> TripPill(s[R.string.trips_status_cancelled], PillTone.Neutral, TripPillIcon.CROSS)
        TripSummary.Status.REFUNDED -> {
            // Shows the formatted refunded amount when known, otherwise the plain refunded text.
            val label = trip.refundedAmount?.let { amount ->
                s[R.string.trips_status_refunded_amount, Money.eurExact(amount.toDouble(), s.language)]
            } ?: s[R.string.trips_status_refunded]
            // With a refunded amount the label embeds it as exact euros in the caller's language;
            // without one it is the plain refunded text.
            TripPill(label, PillTone.Neutral, TripPillIcon.REFUND)
        }
        TripSummary.Status.EXPIRED -> TripPill(s[R.string.trips_status_expired], PillTone.Neutral, TripPillIcon.HOURGLASS)
        TripSummary.Status.NO_SHOW -> TripPill(s[R.string.trips_status_no_show], PillTone.Danger, TripPillIcon.ALERT)
        TripSummary.Status.DECLINED -> TripPill(s[R.string.trips_status_declined], PillTone.Neutral, TripPillIcon.CROSS)
        TripSummary.Status.DISPUTED -> TripPill(s[R.string.trips_status_disputed], PillTone.Amber, TripPillIcon.REVIEW)
        // Returning null rather than a placeholder pill leaves the trip without a pill.
        TripSummary.Status.UNKNOWN -> null // no pill for an unknown status
    }

    /** The respond-by text, in Rome time, for a pending request that has a deadline; null otherwise. */
    fun respondBy(trip: TripSummary, s: Strings): String? {
        if (trip.status != TripSummary.Status.PENDING_REQUEST) return null
        // A pending request without a deadline gets no respond-by text.
        val at = trip.respondBy ?: return null
        return s[R.string.trips_respond_by, RequestCopy.romeTime(at)]
    }

    /** The generic pending wording by vertical, used once no live-offers count applies. */
    private fun pendingTextByVertical(trip: TripSummary, s: Strings): String = when (trip.vertical) {
        // A transfer with no total yet reads as awaiting a quote; once a total exists it reads as
        // awaiting offers.
        TripSummary.Vertical.TRANSFER ->
            // The wording depends on whether a total is known yet.
            if (trip.total == null) s[R.string.trips_status_awaiting_quote] else s[R.string.trips_status_awaiting_offers]
        TripSummary.Vertical.BOAT, TripSummary.Vertical.TOUR ->
            s[R.string.trips_status_awaiting_confirmation]
        TripSummary.Vertical.STAY -> s[R.string.trips_status_requested]
        // Exhaustive over Vertical, so adding a vertical requires wording here.
        TripSummary.Vertical.SCOOTER -> s[R.string.trips_status_pending]
    }

    /**
     * The live count is checked first; a null tender counts as zero offers and falls through to
     * the vertical wording.
     */
    private fun pendingText(trip: TripSummary, s: Strings): String {
        // Only transfers show a live offers count; every other case uses the vertical's wording.
        val offerCount = trip.tender?.offerCount ?: 0
        if (trip.vertical == TripSummary.Vertical.TRANSFER && offerCount > 0) {
            // One offer uses the singular string; any larger count, for example 3, goes to the
            // plural string with the number passed in.
            return if (offerCount == 1) s[R.string.transferlive_live_offers_one]
            else s[R.string.transferlive_live_offers, offerCount]
        }
        return pendingTextByVertical(trip, s)
    }
}
