/*
 * Formats instants, dates and months into localized labels for the customer UI, choosing a Locale
 * from a language code and a pattern per language. Patterns are compiled into DateTimeFormatter
 * instances on first use and then served from a shared concurrent cache. Instant-based helpers
 * first convert to the given zone, Rome unless overridden, and then delegate to the date-based
 * ones. Composite labels join smaller ones with a space. ISO day parsing goes through CalendarDay,
 * so a bad string falls back to itself.
 */
package it.selvitro.customer.format

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Java-time formatting for date and time labels. Instants are rendered in an explicit zone,
 *  Rome by default, so the labels do not change with the device timezone. */
object DateLabels {
    /**
     * Shared default zone; CalendarDay, DealTime and ErrorCopy use it too, so labels and keys
     * agree on one civil date.
     */
    val ROME: ZoneId = ZoneId.of("Europe/Rome")

    /** The locale for a language code; British English for anything other than it/fr/de. */
    fun javaLocale(language: String): Locale = when (language) {
        "de" -> Locale.GERMAN
        "fr" -> Locale.FRENCH
        "it" -> Locale.ITALIAN
        else -> Locale.UK
    }

    // Built once per (pattern, language) and cached under the key "pattern|language".
    private val formatters = ConcurrentHashMap<String, DateTimeFormatter>()

    /**
     * DateTimeFormatter is immutable and thread-safe, so one cached instance serves all callers;
     * under a race the builder may run twice, but only one value is kept and either copy is
     * equivalent.
     */
    private fun formatter(pattern: String, language: String): DateTimeFormatter =
        formatters.getOrPut("$pattern|$language") {
            // An unknown language gets the UK locale but is still cached under its own key.
            DateTimeFormatter.ofPattern(pattern, javaLocale(language))
        }

    // German puts a comma after the weekday and a period after the day (`EEE, d. MMM`);
    // the other languages use no punctuation (`EEE d MMM`).
    private fun dayPattern(language: String): String =
        if (language == "de") "EEE, d. MMM" else "EEE d MMM"

    /**
     * Full-length counterpart of dayPattern with the same German punctuation.
     */
    private fun fullDayPattern(language: String): String =
        if (language == "de") "EEEE, d. MMMM" else "EEEE d MMMM"

    /**
     * Used only by isoDate; German again puts a period after the day.
     */
    private fun datePattern(language: String): String =
        if (language == "de") "d. MMM y" else "d MMM y"

    /** `HH:mm` — e.g. "20:00". An instant has no civil date, so the zone is applied explicitly
     *  rather than taken from the JVM default. */
    fun time(instant: Instant, zone: ZoneId = ROME): String =
        formatter("HH:mm", "en").format(instant.atZone(zone))

    /** Short weekday + day + short month — e.g. "mer 8 lug". */
    fun weekdayDayMonth(instant: Instant, language: String, zone: ZoneId = ROME): String =
        weekdayDayMonth(instant.atZone(zone).toLocalDate(), language)

    /** Same, from a calendar date rather than an instant. */
    fun weekdayDayMonth(date: LocalDate, language: String): String =
        formatter(dayPattern(language), language).format(date)

    /** [weekdayDayMonth] followed by the year. */
    fun weekdayDayMonthYear(date: LocalDate, language: String): String =
        weekdayDayMonth(date, language) + " " + date.year

    /** Full weekday + day + full month — e.g. "mercoledì 8 luglio". */
    fun fullWeekdayDayMonth(date: LocalDate, language: String): String =
        formatter(fullDayPattern(language), language).format(date)

    /** `LLLL y` with the first letter title-cased — e.g. "Giugno 2026". */
    fun monthYear(month: YearMonth, language: String): String {
        // LLLL is the standalone month form, which in languages such as Italian is lowercase,
        // hence the title-casing below.
        val raw = formatter("LLLL y", language).format(month)
        // Only the first character changes; the empty check guards raw[0].
        return if (raw.isEmpty()) raw else raw[0].titlecase(javaLocale(language)) + raw.substring(1)
    }

    /** The seven short weekday names, Monday first, with periods removed and upper-cased. */
    fun weekdayHeaders(language: String): List<String> = DayOfWeek.values().map {
        // DayOfWeek.values() runs Monday to Sunday, matching the column order assumed by
        // CalendarDay.leadingBlanks. Periods are stripped because some locales end short names
        // with one, e.g. French "mer." becomes "MER".
        it.getDisplayName(TextStyle.SHORT, javaLocale(language)).replace(".", "").uppercase(javaLocale(language))
    }

    /** [weekdayDayMonth] followed by [time] — e.g. "mer 8 lug 20:00". */
    fun weekdayDayMonthTime(instant: Instant, language: String, zone: ZoneId = ROME): String =
        weekdayDayMonth(instant, language, zone) + " " + time(instant, zone)

    /** A `YYYY-MM-DD` date as day, short month and year — e.g. "8 lug 2026". An unparsable input
     *  is returned unchanged rather than crashing. */
    fun isoDate(iso: String, language: String): String {
        // CalendarDay.parse returns null for both a wrong shape and an impossible date, so either
        // way the raw text is shown.
        val date = CalendarDay.parse(iso) ?: return iso
        return formatter(datePattern(language), language).format(date)
    }
}
