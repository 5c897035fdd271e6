/*
 * Turns raw API strings (ISO-8601 timestamps, message previews, names, links) into display text
 * for the inbox and thread screens. Every date helper first goes through instant, so a missing or
 * malformed timestamp yields null or false instead of throwing. Day arithmetic compares calendar
 * dates in the given zone, not elapsed hours. Localised words such as today and yesterday come
 * from the caller, while weekday and month names come from the language's Locale.
 */
package it.selvitro.customer.features.messages

import it.selvitro.customer.api.ConversationCard
import it.selvitro.customer.format.DateLabels
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Pure helpers behind the Messages screens.
 *
 * Anything language-dependent takes the language explicitly; nothing reads `Locale.getDefault()`.
 */
internal object MessagesText {

    /** Parses an ISO-8601 instant; null when [raw] is missing or malformed. */
    fun instant(raw: String?): Instant? =
        raw?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /**
     * The inbox row timestamp: today's messages show only the time, yesterday its name, the last
     * week the weekday, and anything older the calendar date.
     *
     * [yesterday] is passed in by the caller rather than hard-coded. The weekday and month come
     * from the [Locale] for [language], and the day boundary is the calendar day in [zone].
     */
    fun listTime(
        raw: String?,
        now: Instant,
        language: String,
        yesterday: String,
        zone: ZoneId = DateLabels.ROME,
    ): String? {
        val instant = instant(raw) ?: return null
        val date = instant.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        // Positive when the message's day is before today's. A message from the future gives a
        // negative value and shows its time. Crossing midnight counts as a whole day: sent at
        // 23:30, viewed at 00:10 the next day, gives 1.
        val daysAgo = ChronoUnit.DAYS.between(date, today)
        val locale = DateLabels.javaLocale(language)
        return when {
            daysAgo <= 0 -> DateLabels.time(instant, zone)
            daysAgo == 1L -> yesterday
            // Covers two to six days back. Seven or more days falls through to the date branch.
            daysAgo < 7 -> DateTimeFormatter.ofPattern("EEE", locale)
                // Some locales abbreviate the weekday with a trailing period — drop it so
                // every language reads the same way.
                .format(date).trimEnd('.')
            else -> DateTimeFormatter.ofPattern(
                if (language == "de") "d. MMM" else "d MMM",
                locale,
            ).format(date)
        }
    }

    /**
     * The preview shown under a contact's name in the inbox list.
     *
     * Your own messages carry a leading label ([youPrefix]), others are prefixed with the sender's
     * name when known, and are shown bare otherwise.
     *
     * Returns null when there is no non-blank last message.
     */
    fun preview(card: ConversationCard, youPrefix: String): String? {
        // A preview of only whitespace trims to empty and returns null, so the row shows no
        // preview.
        val text = card.lastMessagePreview?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val sender = card.lastSenderName?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            // A null lastMessageMine is treated as not mine and falls through to the sender rules.
            card.lastMessageMine == true -> "$youPrefix $text"
            // Without a sender name the message is shown without a dangling colon.
            sender != null -> "$sender: $text"
            else -> text
        }
    }

    /**
     * Whether one of your own messages has been read yet: a message is read iff it was not sent
     * after the moment the other side last read the thread.
     */
    fun isRead(createdAt: String?, otherReadUpTo: String?): Boolean {
        val message = instant(createdAt) ?: return false
        // Without a read marker from the other side nothing counts as read.
        val cutoff = instant(otherReadUpTo) ?: return false
        // Equal instants count as read, because only a strictly later message stays unread.
        return !message.isAfter(cutoff)
    }

    /** The calendar day in [zone] a message was sent on — the key used to break threads by day. */
    fun dayKey(createdAt: String?, zone: ZoneId = DateLabels.ROME): LocalDate? =
        instant(createdAt)?.atZone(zone)?.toLocalDate()

    /**
     * A day-divider label inside a thread: `Today` / `Yesterday` / the weekday and month.
     * [today] and [yesterday] are passed in by the caller.
     */
    fun dayLabel(
        day: LocalDate,
        now: Instant,
        language: String,
        today: String,
        yesterday: String,
        zone: ZoneId = DateLabels.ROME,
    ): String {
        // Only 0 and 1 get the passed-in words. Older days and future days, which give a negative
        // count, get the weekday-day-month label.
        val daysAgo = ChronoUnit.DAYS.between(day, now.atZone(zone).toLocalDate())
        return when (daysAgo) {
            0L -> today
            1L -> yesterday
            else -> DateLabels.weekdayDayMonth(day, language)
        }
    }

    /**
     * The avatar initials for a thread header: the first letters of the first two words of the
     * name, uppercased. An honorific's trailing period (`Dr.`) is ignored rather than rendered as
     * an initial.
     */
    fun initials(name: String): String =
        name.replace(".", "")
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { it.first().uppercase() }
            .ifEmpty { "?" }

    /**
     * An Italian number formatted for display (`+39 000 000 0000`), extracted from a
     * `wa.me/` link. Returns null for anything else.
     */
    fun whatsappNumber(url: String?): String? {
        // The empty default for substringAfter means a URL without the marker gives no digits and
        // so returns null. takeWhile stops at the first non-digit, such as a query string.
        val digits = url?.substringAfter("wa.me/", "")?.takeWhile { it.isDigit() } ?: ""
        if (!digits.startsWith("39") || digits.length != 12) return null
        val national = digits.drop(2)
        // Twelve digits "390001112222" drop the "39" prefix to leave "0001112222", which splits
        // 3-3-4 into "+39 000 111 2222".
        return "+39 ${national.substring(0, 3)} ${national.substring(3, 6)} ${national.substring(6)}"
    }
}
