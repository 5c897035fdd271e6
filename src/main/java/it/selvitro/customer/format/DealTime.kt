/*
 * Chooses how a deal's slot is worded by comparing the slot's civil date with today's date in the
 * same zone. A slot on the same day shows only the time. A slot on the next day uses the localized
 * "tomorrow at" string. Any other day, earlier or later, shows the weekday and date. listLabel
 * adds an icon choice on top of label and repeats the same day tests.
 */
package it.selvitro.customer.format

import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import java.time.Instant
import java.time.ZoneId

/** How a deal's slot time reads in the list and the detail. */
object DealTime {
    /** The "when" as an icon + text pair: today and tomorrow get the clock and [label]; any other
     *  day gets the calendar and its weekday, day and month. */
    fun listLabel(slotAt: Instant, now: Instant, strings: Strings, zone: ZoneId = DateLabels.ROME): Pair<Icon, String> {
        val day = slotAt.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        // A slot on a past day also falls to the calendar branch.
        return if (day == today || day == today.plusDays(1)) {
            Icon.CLOCK to label(slotAt, now, strings, zone)
        } else {
            Icon.CALENDAR to DateLabels.weekdayDayMonth(day, strings.language)
        }
    }

    /** The time alone for today, the "tomorrow at" string for tomorrow, otherwise the weekday and
     *  date plus the time. */
    fun label(slotAt: Instant, now: Instant, strings: Strings, zone: ZoneId = DateLabels.ROME): String {
        val day = slotAt.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        val time = DateLabels.time(slotAt, zone)
        return when (day) {
            today -> time
            // The formatted time is passed as the resource's format argument.
            today.plusDays(1) -> strings.get(R.string.explore_tomorrow_at, time)
            else -> "${DateLabels.weekdayDayMonth(day, strings.language)} $time"
        }
    }

    enum class Icon { CLOCK, CALENDAR }
}
