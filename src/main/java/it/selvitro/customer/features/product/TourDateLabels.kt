/*
 * Turns ISO date strings into tour-page labels in a given language. Every method parses through
 * one shared helper. Unparseable input yields an empty string, or the raw input for the summary
 * forms.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.DateLabels

import java.time.LocalDate
import java.time.format.TextStyle

/** Tour-page date formatting in the given app language. */
object TourDateLabels {
    /**
     * This is null when CalendarDay can't parse the string, and every label below checks it.
     */
    private fun date(iso: String): LocalDate? = CalendarDay.parse(iso)

    /**
     * Dots are stripped from the abbreviated name, so an abbreviation written as "lun." becomes
     * "lun".
     */
    fun weekday(iso: String, language: String): String =
        date(iso)?.dayOfWeek?.getDisplayName(TextStyle.SHORT, DateLabels.javaLocale(language))?.replace(".", "").orEmpty()

    /**
     * The day has no zero padding, so the 5th gives "5".
     */
    fun dayNumber(iso: String): String = date(iso)?.dayOfMonth?.toString().orEmpty()

    /**
     * Dots are removed here just as they are for the weekday.
     */
    fun shortMonth(iso: String, language: String): String =
        date(iso)?.month?.getDisplayName(TextStyle.SHORT, DateLabels.javaLocale(language))?.replace(".", "").orEmpty()

    /** Weekday, day and month via [DateLabels.weekdayDayMonth]; falls back to [iso] when it can't be parsed. */
    fun summary(iso: String, language: String): String =
        date(iso)?.let { DateLabels.weekdayDayMonth(it, language) } ?: iso

    /** Full weekday, day and month via [DateLabels.fullWeekdayDayMonth]; falls back to [iso] when it can't be parsed. */
    fun full(iso: String, language: String): String =
        date(iso)?.let { DateLabels.fullWeekdayDayMonth(it, language) } ?: iso
}
