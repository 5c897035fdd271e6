/*
 * Holds the pure rules behind a tour request: which booking route applies, how calendar days and
 * the day strip are classified, how the party size is capped, what is charged, and how phone, name
 * and duration text is checked. The seat rules are layered: the two-argument seatsMax picks a base
 * cap, the live overload narrows it by boat capacity and by a date's remaining seats, and
 * clampSeats keeps a count inside [1, max], so 0 gives 1 and 9 with max 5 gives 5. liveCells turns
 * remaining-seat counts into cells that dayState and strip classify. payNow rounds half up to
 * cents through Math.round, while total returns the unrounded product.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.api.AvailabilityMonth
import it.selvitro.customer.api.BookingMode
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.TourLive
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.format.CalendarDay

/**
 * Rules for booking a tour: routing, calendar day states, seats, prices and
 * the contact fields of the request.
 *
 * Pure logic, no platform deps, so it is unit-tested directly.
 */
object TourRequestRules {

    /** Whether a tour goes through the short request route. Never for a
     *  non-tour product; always when operators or an NCC transfer are listed;
     *  otherwise when the detail has no departures, or, when that is unknown,
     *  when its booking mode is REQUEST. */
    fun usesShortRequest(
        detail: ProductDetail,
        operators: List<TourOperator>,
        ncc: TourNcc? = null,
    ): Boolean {
        if (detail.card.kind != ProductKind.TOUR) return false
        if (operators.isNotEmpty() || ncc != null) return true
        // When hasDepartures is known it decides alone, and true gives false; only a null value
        // falls through to the booking mode.
        detail.hasDepartures?.let { return !it }
        return operators.isNotEmpty() || detail.bookingMode == BookingMode.REQUEST
    }

    /** Per-person pricing: the operator card's flag when there is a card,
     *  else anything but a per-group product price. */
    fun perPerson(card: TourOperator?, detail: ProductDetail): Boolean =
        card?.perPerson ?: (detail.card.priceUnit != PriceUnit.PER_GROUP)

    /** Default party size cap when neither the operator card nor the tour
     *  record declares one. */
    const val DEFAULT_SEATS_MAX = 12

    /** "29" / "29.5" / "29,5" plus an optional trailing unit word (h, hrs,
     *  hours, ore, std, heures, …) — so the free text can't carry a phone
     *  number, a price or a sentence. Keeps only the digits and the decimal
     *  separator. */
    fun hours(raw: String?): String? {
        val t = raw.orEmpty().trim()
        // Example: "2,5 hrs" matches and becomes "2,5", "3h" becomes "3", and "call 333" fails the
        // shape and gives null.
        if (t.isEmpty() || !hoursShape.matches(t)) return null
        return buildString {
            for (c in t) if (c.isDigit() || c == '.' || c == ',') append(c)
        }
    }

    /** A phone is valid only when it carries its own country prefix, so a
     *  prefix-less entry is refused. "+39 0 12345678" → "+39012345678";
     *  anything else → null. */
    fun e164(raw: String): String? {
        // Spaces, brackets, dashes and dots are dropped first, and a 00 international prefix
        // becomes +, so "0049 (30) 123-456" becomes "+4930123456".
        var s = raw.filterNot { separators.contains(it) }
        if (s.startsWith("00")) s = "+" + s.drop(2)
        return if (e164Shape.matches(s)) s else null
    }

    private val hoursShape = Regex(
        "^\\d+(?:[.,]\\d+)?" +
            "\\s*(?:h|hrs?|hours?|ore|std\\.?|heures?)?$",
        RegexOption.IGNORE_CASE
    )
    private val separators = setOf(' ', '\t', '\u00A0', '(', ')', '-', '.')
    /**
     * A plus, a non-zero first digit, then 6 to 14 more digits: 7 to 15 digits in all.
     */
    private val e164Shape = Regex("^\\+[1-9]\\d{6,14}$")

    /** Dialing code by region code. */
    val prefixByRegion: Map<String, String> = mapOf(
        "IT" to "+39", "DE" to "+49", "FR" to "+33", "ES" to "+34",
        "GB" to "+44", "US" to "+1", "CA" to "+1", "AT" to "+43",
        "CH" to "+41", "NL" to "+31", "BE" to "+32",
    )

    /** Seed dialing code: region code first, then UI language, then "+1". */
    fun defaultPrefix(locale: String, region: String?): String {
        // The region is upper-cased before lookup, so "it" finds "+39"; an unlisted region such as
        // "JP" falls through to the locale, where "es" still gives "+1".
        val r = region?.uppercase()?.let { prefixByRegion[it] }
        if (r != null) return r
        return when (locale) {
            "de" -> "+49"; "fr" -> "+33"; "it" -> "+39"; else -> "+1"
        }
    }

    /** A full name needs a second word (first + the rest); a single token
     *  gives null. */
    fun splitName(raw: String): Pair<String, String>? {
        // Splitting on runs of whitespace and dropping empty pieces makes " Anna  Maria Rossi "
        // give ("Anna", "Maria Rossi").
        val parts = raw.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.size < 2) return null
        return parts[0] to parts.drop(1).joinToString(" ")
    }

    /** Avatar initials: two from a multi-word name, else the first letter plus
     *  the first capital after it — so CamelCase reads "BH" from "BlueHarbor". */
    fun initials(name: String): String {
        // Only tokens that contain a letter count as words, so "42 Blue Harbor" gives "BH"; with
        // no such token the whole name is used, and an empty name gives "".
        val words = name.split(Regex("\\s+")).filter { w -> w.any { it.isLetter() } }
        if (words.size >= 2) return "${words[0].first()}${words[1].first()}".uppercase()
        val w = words.firstOrNull() ?: name
        val first = w.firstOrNull() ?: return ""
        // With no capital after the first letter, the second letter is used, so "marco" gives
        // "MA"; a one-letter word gives a single initial.
        val second = w.drop(1).firstOrNull { it.isUpperCase() } ?: w.drop(1).firstOrNull()
        return "$first${second ?: ""}".uppercase()
    }

    /** True when a date may be booked: only days after today. */
    fun dateOpen(date: String, today: String): Boolean = date > today

    /** A date's state on the calendar: closed when it is today or earlier
     *  ([dateOpen] false), free when it has no live cell, free when the live
     *  cell is available with seats left (or no seat count), full otherwise. */
    fun dayState(date: String, today: String, cell: AvailabilityMonth.Day?): TourDayState =
        when {
            // dateOpen compares the strings by text order, so both dates must use one format in
            // which text order is date order.
            !dateOpen(date, today) -> TourDayState.CLOSED
            cell == null -> TourDayState.FREE
            // A null slot count is taken as one seat, so an available cell without a count is
            // free; zero slots or an unavailable cell make the day full.
            cell.available && (cell.slots ?: 1) > 0 -> TourDayState.FREE
            else -> TourDayState.FULL
        }

    /** The row of tappable days: the next [count] days counted from today,
     *  each dressed with its live state when [cells] carries one. */
    fun strip(
        today: String,
        cells: List<AvailabilityMonth.Day>,
        count: Int = 6,
    ): List<TourStripDay> {
        val byDate = cells.associateBy { it.date }
        return buildList {
            // A negative count gives an empty strip, and a day that CalendarDay.adding cannot
            // produce is skipped, so the strip may hold fewer than count days.
            for (i in 0 until maxOf(0, count)) {
                val date = CalendarDay.adding(i, today) ?: continue
                add(
                    TourStripDay(
                        date = date,
                        state = dayState(date, today, byDate[date]),
                        isToday = date == today,
                    )
                )
            }
        }
    }

    /** The first free strip cell's date, or null when none is free. */
    fun firstFreeDate(strip: List<TourStripDay>): String? =
        strip.firstOrNull { it.state == TourDayState.FREE }?.date

    /** Seats cap the stepper is clamped to: the operator card's cap, else the
     *  tour record's, else [DEFAULT_SEATS_MAX]. */
    fun seatsMax(card: Int?, tour: Int?): Int {
        // Caps of zero or less count as missing, so card 0 with tour 8 gives 8.
        if (card != null && card > 0) return card
        if (tour != null && tour > 0) return tour
        return DEFAULT_SEATS_MAX
    }

    /** Clamp a seat count into [1, max]. */
    fun clampSeats(n: Int, max: Int): Int = minOf(maxOf(n, 1), maxOf(max, 1))

    /** What is charged when a reservation is placed: [unit] times [seats] for
     *  per-person, else the flat [unit], rounded to cents. */
    fun payNow(unit: Double, seats: Int, perPerson: Boolean): Double =
        cents(unit * (if (perPerson) seats else 1))

    /** Rounds to whole cents. */
    fun cents(value: Double): Double =
        Math.round(value * 100) / 100.0

    /** The remaining seats per date as calendar cells: a date is available
     *  while it has seats left. */
    fun liveCells(seatsLeft: Map<String, Int>): List<AvailabilityMonth.Day> =
        seatsLeft.map { (date, left) ->
            AvailabilityMonth.Day(date, left > 0, left, null)
        }

    /** Party cap: [seatsMax] of card and tour, capped by the live capacity and
     *  by the date's remaining seats when they are known. */
    fun seatsMax(live: TourLive?, date: String?, card: Int?, tour: Int?): Int {
        val base = seatsMax(card, tour)
        if (live == null) return base
        // Example: a base of 12 with a 10-seat boat gives 10, and with 4 seats left on the date
        // the result is 4.
        val withBoat = if (live.capacity > 0) minOf(base, live.capacity) else base
        // A null date, a date with no entry, or a date with zero or fewer seats left keeps the
        // boat-capped value.
        val dateLeft = date?.let { live.seatsLeft[it] }?.takeIf { it > 0 } ?: return withBoat
        return minOf(withBoat, dateLeft)
    }

    /** Trip total: [unit] times [seats] for per-person, else the flat [unit]. */
    fun total(seats: Int, unit: Double, perPerson: Boolean): Double =
        if (perPerson) seats * unit else unit
}
