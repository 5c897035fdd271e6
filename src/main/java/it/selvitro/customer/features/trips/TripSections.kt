/*
 * Turns a list of trip summaries into the sections of the trips screen: upcoming trips split
 * around a hero trip, past trips grouped by month, and captions for linked outbound and return
 * legs. Dates stay as ISO day strings, parsed through TripDates.isoDay and compared either as
 * strings or as whole-day differences from days. today produces the string that upcoming takes as
 * its today argument, so both must use the same yyyy-MM-dd form for the hero's equality check to
 * match. legCaption relies on linkedLeg to find the opposite leg before formatting that leg's
 * date.
 */
package it.selvitro.customer.features.trips

import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.DateLabels
import java.time.Instant
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * Grouping and labeling helpers for the trips list, kept free of UI code so they can be
 * unit-tested. "Today" is taken in [DateLabels.ROME].
 */
object TripSections {

    /** The upcoming sections: the hero (first upcoming trip), the trips near it, and the rest. */
    data class Upcoming(
        /** The first upcoming trip. Null when there are no upcoming trips. */
        val hero: TripSummary?,
        /** The hero's label. [HeroLabel.Undated] when [hero] has no start date. */
        val heroLabel: HeroLabel,
        /** Trips starting at most 14 days after the hero; never the hero itself. */
        val thisTrip: List<TripSummary>,
        /** All other upcoming trips, including those without a start date. */
        val later: List<TripSummary>,
    )

    /** How the hero's start date is labeled. */
    sealed interface HeroLabel {
        /** The hero's start date is today. */
        data object Today : HeroLabel

        /** The hero's start date is tomorrow. */
        data object Tomorrow : HeroLabel

        /** Any other start date. */
        data class Date(val iso: String) : HeroLabel

        /** The hero has no start date. */
        data object Undated : HeroLabel
    }

    /** Whole-day difference between two ISO days. Null when either cannot be parsed. */
    fun days(from: String, to: String): Int? {
        val a = TripDates.isoDay(from) ?: return null
        val b = TripDates.isoDay(to) ?: return null
        // The result is signed: it is negative when to falls before from, so callers comparing
        // against a limit also accept earlier days.
        return ChronoUnit.DAYS.between(a, b).toInt()
    }

    /**
     * Splits the upcoming trips into the hero (the first trip) and the rest. Trips starting
     * within 14 days of the hero go to THIS TRIP; the others, and trips without a start date,
     * go to LATER, keeping their order.
     */
    fun upcoming(trips: List<TripSummary>, today: String): Upcoming {
        // An empty list yields a null hero and two empty sections.
        val hero = trips.firstOrNull() ?: return Upcoming(null, HeroLabel.Today, emptyList(), emptyList())
        // A hero without a start date leaves nothing to measure distance from, so every other trip
        // goes to later and thisTrip stays empty.
        val start = hero.startDate
            ?: return Upcoming(hero, HeroLabel.Undated, emptyList(), trips.drop(1))
        val heroLabel = when {
            start == today -> HeroLabel.Today
            // When start cannot be parsed, days returns null, the comparison fails and the hero
            // falls through to a Date label carrying the raw string.
            days(today, start) == 1 -> HeroLabel.Tomorrow
            else -> HeroLabel.Date(start)
        }
        val thisTrip = ArrayList<TripSummary>()
        val later = ArrayList<TripSummary>()
        for (trip in trips.drop(1)) {
            val iso = trip.startDate
            // Distance is measured from the hero's start, not from today; a trip without a start
            // date, or one that fails to parse, gets a null distance and goes to later.
            val d = if (iso == null) null else days(start, iso)
            // A trip 14 days after the hero lands in thisTrip and one 15 days after lands in
            // later; a trip starting before the hero has a negative distance and also lands in
            // thisTrip.
            if (d != null && d <= 14) {
                thisTrip += trip
            } else {
                later += trip
            }
        }
        return Upcoming(hero, heroLabel, thisTrip, later)
    }

    /**
     * Buckets past trips into `yyyy-MM` month groups, newest month first. Trips without a start
     * date land in one trailing group with an empty key, so no past trip is dropped.
     */
    fun pastByMonth(trips: List<TripSummary>): List<Pair<String, List<TripSummary>>> {
        val groups = LinkedHashMap<String, MutableList<TripSummary>>()
        for (trip in trips) {
            // The first seven characters of a full ISO day form the month key, so every day in the
            // same month shares one bucket; an empty start date also lands in the empty bucket.
            val month = trip.startDate?.take(7) ?: "" // yyyy-MM prefix; "" = dateless
            groups.getOrPut(month) { mutableListOf() }.add(trip)
        }
        // Newest month first; the dateless bucket sorts last.
        val orderedKeys = groups.keys.sortedWith { a, b ->
            when {
                // Keys compare as strings in reverse, which orders yyyy-MM keys newest first
                // because they share a fixed width with the year leading.
                a.isEmpty() && b.isEmpty() -> 0
                a.isEmpty() -> 1
                b.isEmpty() -> -1
                else -> b.compareTo(a)
            }
        }
        // LinkedHashMap keeps insertion order inside each bucket, so trips keep their input order
        // within a month; toList hands back a read-only copy of each bucket.
        return orderedKeys.map { key -> key to groups.getValue(key).toList() }
    }

    /** The header for a `yyyy-MM` month key. Returns null for a malformed key. */
    fun monthTitle(key: String, language: String): String? {
        // The empty dateless key from pastByMonth fails this check, so its group gets no month
        // title.
        if (key.length != 7) return null
        // Appending the first day turns the month key into a full ISO day that isoDay can parse;
        // an invalid month such as a thirteenth makes it return null.
        val date = TripDates.isoDay("$key-01") ?: return null
        return DateLabels.monthYear(YearMonth.from(date), language)
    }

    /**
     * Labels a trip's leg role: outbound or return, with the linked leg's short date when that
     * leg is found in [list]. Null for single or unknown legs.
     */
    fun legCaption(trip: TripSummary, list: List<TripSummary>, s: Strings): String? {
        val isReturn = when (trip.leg) {
            TripSummary.Leg.OUTBOUND -> false
            TripSummary.Leg.RETURN -> true
            TripSummary.Leg.SINGLE, null -> return null
        }
        // For a return leg the linked leg is the outbound one and vice versa, so date is always
        // the opposite leg's short date in the caller's language.
        val outbound = linkedLeg(trip, list)
        val date = outbound?.let { TripDates.short(it, s.language) }
        // Four strings cover the outbound and return roles, each with or without the linked leg's
        // date.
        return when {
            !isReturn && date != null -> s[R.string.trips_leg_outbound_with, date]
            !isReturn -> s[R.string.trips_leg_outbound]
            date != null -> s[R.string.trips_leg_return_with, date]
            else -> s[R.string.trips_leg_return]
        }
    }

    /**
     * The opposite leg this trip is linked to, looked up in [list]: the leg whose `ref` is this
     * trip's `linkedRef`, or one sharing this trip's `ref` whose `linkedRef` points back at it.
     * Null for single or unknown legs.
     */
    fun linkedLeg(trip: TripSummary, list: List<TripSummary>): TripSummary? {
        val leg = trip.leg ?: return null
        if (leg == TripSummary.Leg.SINGLE) return null
        val otherLeg = if (leg == TripSummary.Leg.OUTBOUND) TripSummary.Leg.RETURN else TripSummary.Leg.OUTBOUND
        // The id check keeps a trip from matching itself; the first matching trip in list order
        // wins if several qualify.
        return list.firstOrNull { other ->
            other.id != trip.id && other.leg == otherLeg &&
                (other.ref == trip.linkedRef ||
                    (other.ref == trip.ref && other.linkedRef == trip.ref))
        }
    }

    /** Today's date in Rome as an ISO day; [now] can be injected for tests. */
    fun today(now: Instant = Instant.now()): String = now.atZone(DateLabels.ROME).toLocalDate().toString()
}
