/*
 * Builds the remaining-time label for a deal from the gap between now and the end instant,
 * returning null once the window has run out.
 */
package it.selvitro.customer.format

import java.time.Duration
import java.time.Instant
import java.util.Locale

/** The countdown on a deal — pure, so it is testable. */
object DealCountdown {
    /** The countdown to [endsAt], or `null` once the window has closed. With at least an hour
     *  remaining it reads as "3 h 12 min"; otherwise the minutes alone. */
    fun label(endsAt: Instant, now: Instant): String? {
        // Whole seconds, rounded down.
        val seconds = Duration.between(now, endsAt).seconds
        if (seconds <= 0) return null
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        // e.g. 11,520 s gives "3 h 12 min"; 59 s gives "0 min" because minutes are floored.
        // Locale.ROOT keeps the digits ASCII.
        return if (hours > 0) String.format(Locale.ROOT, "%d h %02d min", hours, minutes) else "$minutes min"
    }
}
