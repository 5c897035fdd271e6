/*
 * Turns the backend's day strings into short localised labels for trip cards, and keeps no state
 * beyond a formatter cache. Every public entry point runs the input through isoDay first, so
 * anything that is not a strict, real YYYY-MM-DD day yields an empty string or null. Formatting
 * then goes through the private pattern helpers, which add the German day dot and shorten the
 * English month.
 */
package it.selvitro.customer.features.trips

import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.format.DateLabels
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Regex

/**
 * Parses and formats the backend's "YYYY-MM-DD" trip dates for the trip cards.
 *
 * German gets a "." after the day number; English shows "Sep" instead of "Sept".
 * Formatters are cached per pattern and language.
 */
object TripDates {
    /** A backend `YYYY-MM-DD` day, strictly. */
    private val ISO_DAY = Regex("""\d{4}-\d{2}-\d{2}""")

    /**
     * Keyed by "pattern|language", so each pattern is built once per language and reused on later
     * calls.
     */
    private val formatters = ConcurrentHashMap<String, DateTimeFormatter>()

    /** Parses a backend `YYYY-MM-DD` date, or null on anything else (prose, ISO timestamp…). */
    fun isoDay(raw: String?): LocalDate? {
        // The regex rejects timestamps and prose before parsing. runCatching then turns
        // well-shaped but impossible days, such as month 13, into null.
        if (raw == null || !ISO_DAY.matches(raw)) return null
        return runCatching { LocalDate.parse(raw) }.getOrNull()
    }

    /**
     * The trip card's date line. Both ends present and distinct → a range "start → end";
     * otherwise a single day, optionally followed by the start time; no parseable start → "".
     *
     * Within one month the start drops its month. With [sawToothDates] both ends carry
     * the weekday.
     */
    fun line(
        trip: TripSummary,
        language: String,
        sawToothDates: Boolean = false,
        showsTime: Boolean = true,
    ): String {
        val start = isoDay(trip.startDate) ?: return ""
        // An end string identical to the start is dropped before parsing, so a one-day trip takes
        // the single-day branch.
        val end = trip.endDate?.takeIf { it != trip.startDate }?.let { isoDay(it) }
        return if (end != null) {
            // Example: 2024-06-03 to 2024-06-07 is within one month, so English gives about "3 → 7
            // Jun". 2024-06-28 to 2024-07-02 gives "28 Jun → 2 Jul".
            val sameMonth = start.year == end.year && start.month == end.month
            val s = when {
                sawToothDates && sameMonth -> weekdayDay(start, language)
                sawToothDates -> weekdayDayMonth(start, language)
                sameMonth -> dayOfMonth(start, language)
                else -> dayMonth(start, language)
            }
            "$s → ${if (sawToothDates) weekdayDayMonth(end, language) else dayMonth(end, language)}"
        } else {
            val day = weekdayDayMonth(start, language)
            val time = trip.startTime?.trim()?.takeIf { it.isNotEmpty() }
            // The trimmed time is appended as it is, e.g. "Mon 3 Jun · 10:00". A blank time, or
            // showsTime false, leaves just the day.
            if (showsTime && time != null) "$day · $time" else day
        }
    }

    /** The short start date ("Mon 1 Jun"). Null when unparseable. */
    fun short(trip: TripSummary, language: String): String? =
        isoDay(trip.startDate)?.let { weekdayDayMonth(it, language) }

    /**
     * "Weekday d MMM" for a trip date. German uses its own pattern with a "." after the
     * day; other languages use [DateLabels.weekdayDayMonth].
     */
    fun weekdayDayMonth(date: LocalDate, language: String): String {
        if (language == "de") return formatter("EEE d. MMM", language).format(date)
        return apple(DateLabels.weekdayDayMonth(date, language), language)
    }

    /**
     * "d MMM – d MMM" | "d–d MMM" | a single day | null. A missing or inverted end
     * collapses to the start day.
     */
    fun range(from: String?, to: String?, language: String): String? {
        val start = isoDay(from)
        val end = isoDay(to)
        // If only the end date parses, that day is shown alone. If neither parses, the result is
        // null.
        if (start == null) return end?.let { dayMonth(it, language) }
        if (end == null || end.isBefore(start)) return dayMonth(start, language)
        return when {
            start == end -> dayMonth(start, language)
            // Same-month ranges use an unspaced en dash, e.g. "3–7 Jun". Cross-month ranges use a
            // spaced one, e.g. "28 Jun – 2 Jul".
            start.year == end.year && start.month == end.month ->
                "${dayOfMonth(start, language)}–${dayMonth(end, language)}"
            else -> "${dayMonth(start, language)} – ${dayMonth(end, language)}"
        }
    }

    private fun weekdayDay(date: LocalDate, language: String): String =
        formatter(if (language == "de") "EEE d." else "EEE d", language).format(date)

    private fun dayMonth(date: LocalDate, language: String): String =
        apple(formatter(if (language == "de") "d. MMM" else "d MMM", language).format(date), language)

    /**
     * Only the outputs of weekdayDayMonth and dayMonth pass through here. weekdayDay and
     * dayOfMonth produce no month text.
     */
    private fun apple(text: String, language: String): String =
        if (language == "en") text.replace("Sept", "Sep") else text

    /**
     * Built from the number directly, without a formatter, since no month or weekday text is
     * involved.
     */
    private fun dayOfMonth(date: LocalDate, language: String): String =
        if (language == "de") "${date.dayOfMonth}." else "${date.dayOfMonth}"

    private fun formatter(pattern: String, language: String): DateTimeFormatter =
        formatters.getOrPut("$pattern|$language") {
            DateTimeFormatter.ofPattern(pattern, DateLabels.javaLocale(language))
        }
}
