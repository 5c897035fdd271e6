/*
 * Gates the alternatives call to action on a trip card with three checks in order (vertical, then
 * status, then start date), each returning false as soon as it fails. It keeps no state, and
 * `today` defaults to the current calendar key.
 */
package it.selvitro.customer.features.trips

import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.format.CalendarDay

/**
 * Decides whether a trip card offers the "search alternatives" call to action.
 *
 * Only boat and tour trips qualify, and only when the request ended unmet (declined or
 * expired). Pure logic over a [TripSummary.status] and date.
 */
object TripAlternatives {
    /** The only verticals this CTA applies to. */
    private val verticals: Set<TripSummary.Vertical> = setOf(TripSummary.Vertical.BOAT, TripSummary.Vertical.TOUR)

    /** Outcomes that mean the customer's original choice could not be honoured, so they
     *  should be pointed at alternatives. */
    private val closed: Set<TripSummary.Status> = setOf(TripSummary.Status.DECLINED, TripSummary.Status.EXPIRED)

    /**
     * The card carries the alternatives action iff:
     * - it's a boat / tour trip,
     * - its status is declined / expired, and
     * - it has a start date that is today or later (compared as `YYYY-MM-DD` keys).
     */
    fun shows(trip: TripSummary, today: String = CalendarDay.todayKey()): Boolean {
        if (trip.vertical !in verticals) return false
        if (trip.status !in closed) return false
        // Compares the date strings as text, which matches calendar order for zero-padded
        // YYYY-MM-DD keys. A null start date yields false, so undated trips never show the action.
        return trip.startDate?.let { it >= today } ?: false
    }
}
