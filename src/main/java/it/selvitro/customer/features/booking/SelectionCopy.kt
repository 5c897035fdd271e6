/*
 * Turns raw date keys, counts and vehicle choices into localized summary strings. Dates go through
 * a shared parse-then-label helper, and counts go through plural-aware one/many string pairs.
 */
package it.selvitro.customer.features.booking

import it.selvitro.customer.R
import it.selvitro.customer.api.Vehicle
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.DateLabels

/**
 * Selection summary copy for the booking screens: dates, stays, participants and transfer details.
 */
object SelectionCopy {

    /**
     * A null key yields null, and the label uses the language of the given Strings.
     */
    private fun day(key: String?, strings: Strings): String? =
        key?.let(CalendarDay::parse)?.let { DateLabels.weekdayDayMonth(it, strings.language) }

    /**
     * Returns null when the date is missing. A null or blank time is dropped, leaving just the day
     * label; otherwise the result reads "<day> · 09:30".
     */
    fun dayAndTime(date: String?, time: String?, strings: Strings): String? =
        day(date, strings)?.let { listOfNotNull(it, time?.takeIf(String::isNotBlank)).joinToString(" · ") }

    /** "2 nights · May 13 → May 14" for a definitive stay; "May 13 → Check-out" while open-ended. */
    fun stay(checkIn: String?, checkOut: String?, nights: Int, strings: Strings): String? {
        // Without a check-in there is no summary. A missing check-out gives the open-ended form
        // and ignores nights.
        val start = day(checkIn, strings) ?: return null
        val end = day(checkOut, strings) ?: return "$start → ${strings.get(R.string.product_check_out)}"
        val span = strings.count(nights, R.string.product_nights_one, R.string.product_nights)
        return "$span · $start → $end"
    }

    fun participants(count: Int, strings: Strings): String =
        strings.count(count, R.string.product_participants_count_one, R.string.product_participants_count)

    fun forParticipants(count: Int, strings: Strings): String =
        strings.count(count, R.string.product_for_participants_one, R.string.product_for_participants)

    fun guests(count: Int, strings: Strings): String =
        strings.count(count, R.string.product_guests_one, R.string.product_guests)

    // ---- Transfer ----

    fun passengersAndLuggage(pax: Int, largeLuggage: Boolean, strings: Strings): String =
        strings.count(pax, R.string.product_passengers_one, R.string.product_passengers) + " · " +
            strings.get(if (largeLuggage) R.string.transfer_luggage_large else R.string.transfer_luggage_cabin)

    /**
     * A sedan seats 1..3, and every other vehicle is treated as 4..8.
     */
    fun paxRange(vehicle: Vehicle): IntRange = if (vehicle == Vehicle.SEDAN) 1..3 else 4..8

    fun vehicle(vehicle: Vehicle, strings: Strings): String {
        val name = strings.get(if (vehicle == Vehicle.SEDAN) R.string.transfer_sedan else R.string.transfer_minivan)
        // A sedan uses its own fixed range string, while other vehicles format the paxRange
        // bounds, for example 4 and 8.
        return if (vehicle == Vehicle.SEDAN) "$name ${strings.get(R.string.transfer_pax_range_sedan)}"
        else "$name ${strings.get(R.string.transfer_pax_range, paxRange(vehicle).first, paxRange(vehicle).last)}"
    }
}
