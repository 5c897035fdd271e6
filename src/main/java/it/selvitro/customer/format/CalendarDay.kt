/*
 * Turns ISO day and month strings into java.time values and back, so calendar screens can count
 * nights, lay out Monday-first month grids and step between months without handling parse errors
 * themselves. Every entry point first checks the shape with a regex, then parses. The arithmetic
 * runs on LocalDate or YearMonth, and toString turns the result back into the same ISO shapes.
 * nights builds on daysBetween and adding, and rows builds on leadingBlanks and days. The
 * clock-based keys use the Rome zone from DateLabels.
 */
package it.selvitro.customer.format

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** ISO date math for the calendar, kept pure so it is testable. A day is `YYYY-MM-DD`, a month is
 *  `YYYY-MM`. A malformed input yields an empty list, null or a fallback, never a throw. */
object CalendarDay {
    /**
     * matches requires the whole string to fit, so a trailing time or extra text fails; a
     * well-shaped but impossible day such as month 13 still reaches LocalDate.parse and is caught
     * by runCatching.
     */
    private val dayShape = Regex("""\d{4}-\d{2}-\d{2}""")
    /**
     * Used with matches, so a full day string does not pass as a month.
     */
    private val monthShape = Regex("""\d{4}-\d{2}""")

    /** Parsed `YYYY-MM-DD`, null on a malformed day. */
    fun parse(key: String): LocalDate? =
        if (dayShape.matches(key)) runCatching { LocalDate.parse(key) }.getOrNull() else null

    /** The whole number of days between `from` and `to`; null on a malformed day input. */
    fun daysBetween(from: String, to: String): Int? {
        val start = parse(from) ?: return null
        val end = parse(to) ?: return null
        // Negative when to precedes from; e.g. 2026-07-08 to 2026-07-11 gives 3.
        return ChronoUnit.DAYS.between(start, end).toInt()
    }

    /** `to` advanced by [days] calendar days, as `YYYY-MM-DD` (month/year rollover handled by
     *  `LocalDate`); null on a malformed `to`. */
    fun adding(days: Int, to: String): String? = parse(to)?.plusDays(days.toLong())?.toString()

    /** The ISO nights spanned by `[from, to)` — one `YYYY-MM-DD` per night. Empty when `to <= from`
     *  or either day is malformed. */
    fun nights(from: String, to: String): List<String> {
        // Example: 2026-06-29 to 2026-07-02 gives count 3 and the nights 06-29, 06-30 and 07-01,
        // so the departure day is excluded.
        val count = daysBetween(from, to) ?: return emptyList()
        if (count <= 0) return emptyList()
        return (0 until count).mapNotNull { adding(it, from) }
    }

    /** Parsed `YYYY-MM`, null on a malformed month. */
    fun monthParts(month: String): YearMonth? =
        if (monthShape.matches(month)) runCatching { YearMonth.parse(month) }.getOrNull() else null

    /** Every day of a `YYYY-MM` month as ISO `YYYY-MM-DD`, in order — empty for a malformed month. */
    fun days(inMonth: String): List<String> {
        val ym = monthParts(inMonth) ?: return emptyList()
        // lengthOfMonth follows leap years, so 2028-02 yields 29 keys.
        return (1..ym.lengthOfMonth()).map { ym.atDay(it).toString() }
    }

    /** How many blank cells lead the first week row so day 1 lands under the matching Monday-first
     *  weekday column (0 = the month starts on a Monday). 0 for a malformed month. */
    fun leadingBlanks(inMonth: String): Int {
        // Example: a month whose first day is a Wednesday has value 3 and gets 2 blanks.
        val ym = monthParts(inMonth) ?: return 0
        // DayOfWeek is Monday=1 … Sunday=7, so Monday-first means Monday leads with no blanks.
        return ym.atDay(1).dayOfWeek.value - 1
    }

    /** Rows the month grid needs (each 7 cells, Monday-first). */
    fun rows(inMonth: String): Int = (leadingBlanks(inMonth) + days(inMonth).size + 6) / 7

    /** `YYYY-MM` of a `YYYY-MM-DD`. */
    fun month(of: String): String = of.take(7)

    /** `month` shifted by [delta] months (negative for back) as `YYYY-MM`; a malformed month
     *  starts from 1970-01. */
    fun shiftMonth(month: String, delta: Int): String =
        (monthParts(month) ?: YearMonth.of(1970, 1)).plusMonths(delta.toLong()).toString()

    /** The `YYYY-MM` an instant falls in, in Rome by default. */
    fun monthKey(instant: Instant, zone: ZoneId = DateLabels.ROME): String =
        YearMonth.from(instant.atZone(zone)).toString()

    /** Today as `YYYY-MM-DD`, in Rome by default. Defaults to the system clock. */
    fun todayKey(now: Instant = Instant.now(), zone: ZoneId = DateLabels.ROME): String =
        now.atZone(zone).toLocalDate().toString()
}
