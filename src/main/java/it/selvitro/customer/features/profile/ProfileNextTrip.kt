/*
 * Builds the one-line caption for the next upcoming trip on the account summary. `caption` calls
 * `when`, which picks between a date-range line and a single short date with an optional start
 * time by calling `TripDates`. A null from `when` means the trip has no concrete date, and
 * `caption` then switches to the undated string.
 */
package it.selvitro.customer.features.profile

import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.trips.TripDates

/**
 * The next upcoming trip's line for the account summary, built with [TripDates].
 */
internal object ProfileNextTrip {

    /**
     * The caption for [trip] in [s]'s language: the dated caption when the trip has a
     * concrete date, otherwise the undated one.
     */
    fun caption(trip: TripSummary, s: Strings): String {
        val whenLine = `when`(trip, s.language)
        // A null here covers both a missing short date and an empty range line.
        return if (whenLine == null) {
            s.get(R.string.account_next_trip_undated)
        } else {
            s.get(R.string.account_next_trip, whenLine)
        }
    }

    /**
     * The formatted date (and start time, appended only when the trip has one as a single
     * date). Null when the trip has no concrete date yet.
     */
    fun `when`(trip: TripSummary, language: String): String? {
        val end = trip.endDate
        // A trip whose end date differs from its start date gets the full range line, and an empty
        // result becomes null so the caption falls back to undated.
        if (end != null && end != trip.startDate) {
            return TripDates.line(trip, language, sawToothDates = true).ifEmpty { null }
        }
        val start = TripDates.short(trip, language) ?: return null
        // A blank start time counts as none, so "  " gives the short date alone and "10:30" gives
        // "<date> 10:30".
        val time = trip.startTime?.trim()?.takeIf { it.isNotEmpty() }
        return if (time == null) start else "$start $time"
    }
}
