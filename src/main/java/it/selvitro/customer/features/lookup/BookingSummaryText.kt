/*
 * Builds display strings for a BookingPreview: a headline from the trip vertical and title, a
 * detail line of facts, the paid amount, and a flag for confirmed transfers. The methods keep no
 * state and take Strings for localisation. A start date is used only after passing a strict regex
 * and LocalDate parsing, so malformed dates yield no date segment.
 */
package it.selvitro.customer.features.lookup

import it.selvitro.customer.R
import it.selvitro.customer.api.BookingPreview
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.auth.TripVerticals
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money

import java.time.LocalDate

/**
 * Localised summary text for a booking preview.
 */
object BookingSummaryText {

    /**
     * Headline of the summary block: the vertical's label, with the trimmed title appended
     * after " · " when it is not empty.
     */
    fun titleLine(
        preview: BookingPreview,
        s: Strings,
    ): String {
        val kind = TripVerticals.label(preview.vertical, s)
        // Null and whitespace-only titles both become empty, so a title of "  " gives only the
        // vertical label.
        val title = preview.title?.trim().orEmpty()
        return if (title.isEmpty()) kind else "$kind · $title"
    }

    /** Matches yyyy-MM-dd values only; anything else never reaches the parser. */
    private val ISO_DAY = Regex("""\d{4}-\d{2}-\d{2}""")

    /**
     * Yields null for null input, for text not shaped yyyy-MM-dd, and for well-shaped but
     * impossible days such as month 13, where parse throws and runCatching turns the failure into
     * null.
     */
    private fun day(raw: String?): LocalDate? =
        raw?.takeIf(ISO_DAY::matches)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * The booking facts (start date, start time, party size, and — only when [showsPrice] is
     * true — the exact total in euros) joined with " · "; null when none of them are known.
     * [withYear] selects the date format that includes the year.
     */
    fun detailLine(
        preview: BookingPreview,
        withYear: Boolean,
        showsPrice: Boolean,
        s: Strings,
    ): String? {
        val parts = ArrayList<String>()
        val start = day(preview.startDate)
        // The start time is added only after a parsed date, so a time without a usable date is
        // dropped.
        if (start != null) {
            val segment =
                if (withYear) {
                    DateLabels.weekdayDayMonthYear(start, s.language)
                } else {
                    DateLabels.weekdayDayMonth(start, s.language)
                }
            parts.add(segment)
            preview.startTime?.trim()?.takeIf { it.isNotEmpty() }?.let(parts::add)
        }
        // Zero or negative guest counts and totals are skipped, as is a null price.
        preview.guests?.takeIf { it > 0 }?.let { parts.add(s.count(it, R.string.found_passengers_one, R.string.found_passengers)) }
        if (showsPrice) preview.total?.takeIf { it > 0 }?.let { parts.add(Money.eurExact(it, s.language)) }
        // For a valid date, time "10:30" and 2 guests, the three segments are joined with " · ".
        // An empty list gives null.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /** Amount paid, formatted as exact euros; null when unknown. */
    fun paid(
        preview: BookingPreview,
        s: Strings,
    ): String? = preview.paidAmount?.let { Money.eurExact(it, s.language) }

    /**
     * True only for confirmed transfers.
     */
    fun driverToBeAssigned(preview: BookingPreview): Boolean =
        preview.vertical == TripSummary.Vertical.TRANSFER &&
            preview.status == TripSummary.Status.CONFIRMED
}
