/*
 * Builds the request note and the request-sent message from localized strings. Each picks an
 * operator-named or generic variant, and any response deadline goes through one shared Rome-time
 * formatter.
 */
package it.selvitro.customer.features.booking

import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Copy helpers for the booking request note and the request-sent message.
 *
 * - [note] — the request note, naming the operator when known.
 * - [sentBody] — the confirmation body, naming the operator and, when known, the response time
 *   stamped in Europe/Rome.
 * - [romeTime] — the Rome-local HH:mm used to phrase the response time.
 */
object RequestCopy {

    /**
     * The formatter uses Europe/Rome rather than the device zone, so the shown time is Rome time
     * whatever the phone is set to. It is immutable, so one instance serves every call.
     */
    private val time: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Rome"))

    fun romeTime(instant: Instant): String = time.format(instant)

    /** Names the operator when known; falls back to a generic line otherwise. */
    fun note(strings: Strings, operatorName: String?): String {
        // A blank name such as "  " counts as unknown and takes the generic line, the same as
        // null.
        val name = operatorName?.takeIf { it.isNotBlank() }
        return if (name != null) strings.get(R.string.booking_request_note, name)
        else strings.get(R.string.booking_request_note_generic)
    }

    /** Names the operator (or a fallback) and the response time when it is known. */
    fun sentBody(strings: Strings, operatorName: String?, respondBy: Instant?): String {
        val name = operatorName?.takeIf { it.isNotBlank() } ?: strings.get(R.string.booking_request_operator_fallback)
        // For example, 10:00 UTC in summer (CEST, UTC+2) is shown as 12:00.
        return if (respondBy != null) strings.get(R.string.booking_request_sent_body, name, romeTime(respondBy))
        else strings.get(R.string.booking_request_sent_body_notime, name)
    }
}
