/*
 * Maps the list of anonymous trips to what the claim screen sends and shows: the refs to claim,
 * each trip's title and date line, and a message for a failed claim. Every function is stateless
 * and takes its text from Strings and DateLabels.
 */
package it.selvitro.customer.features.auth

import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.DateLabels
import java.time.LocalDate

/**
 * Pure mapping of the anonymous-trips list to the claim refs and the per-item UI lines.
 */
object ClaimBookings {

    /** Refs to send for claim: the selected subset of [trips], deduplicated, in list order. */
    fun refsToClaim(trips: List<TripSummary>, selected: Set<String>): List<String> =
        trips.map { it.ref }.filter { it in selected }.distinct()

    /** Blank titles fall back to the vertical label. */
    fun title(trip: TripSummary, s: Strings): String =
        trip.title?.trim()?.takeIf { it.isNotEmpty() } ?: TripVerticals.label(trip.vertical, s)

    /** Date under the title: a day range, or the start day with its time when present. */
    fun dateLine(trip: TripSummary, language: String): String? {
        // A missing or non-ISO start date hides the whole line, even when an end date exists.
        val start = day(trip.startDate) ?: return null
        val startLabel = DateLabels.weekdayDayMonth(start, language)
        // An end equal to the start is dropped, so a one-day trip shows its start time instead of
        // a range.
        val end = day(trip.endDate)?.takeIf { trip.endDate != trip.startDate }
        if (end != null) return "$startLabel → ${DateLabels.weekdayDayMonth(end, language)}"
        val time = trip.startTime?.trim()?.takeIf { it.isNotEmpty() }
        return if (time != null) "$startLabel · $time" else startLabel
    }

    fun claimErrorMessage(e: ApiError, s: Strings): String = s.get(
        when (e) {
            ApiError.Offline -> R.string.system_offline_title
            is ApiError.RateLimited -> R.string.auth_error_rate_limited
            else -> R.string.auth_error_generic
        },
    )

    /**
     * Only the yyyy-MM-dd shape reaches parse, and impossible values such as month 13 still fail
     * there and become null.
     */
    private val ISO_DAY = Regex("""\d{4}-\d{2}-\d{2}""")
    private fun day(raw: String?): LocalDate? =
        if (raw != null && raw.matches(ISO_DAY)) runCatching { LocalDate.parse(raw) }.getOrNull() else null
}
