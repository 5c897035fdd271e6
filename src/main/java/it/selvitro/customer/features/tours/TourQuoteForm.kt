/*
 * Holds what a traveller types into a tour quote request and turns it into the API request,
 * without any network call. request() calls problems() itself and returns null unless it is empty,
 * then normalises each field. cleanPhone serves both the check and the build, so the phone that
 * passes is exactly the one sent.
 */
package it.selvitro.customer.features.tours

import it.selvitro.customer.api.TourQuoteRequest
import java.time.LocalDate
import java.util.Locale

/**
 * The quote request the traveller fills in, plus the screen's own checks.
 *
 * Only the shape is checked: a name that looks like two words, a phone with enough digits in
 * it, a chosen date. These checks are local and offline.
 */
data class TourQuoteForm(
    val date: LocalDate? = null,
    val time: String? = null,
    val pax: Int = 2,
    val name: String = "",
    val phone: String = "",
    val note: String = "",
) {
    /** Which field is at fault, so the screen can point at it. */
    enum class Problem { DATE, NAME, PHONE }

    /**
     * Every problem with the form, not just the first. Empty means [request] will not return null.
     */
    fun problems(): Set<Problem> = buildSet {
        // Only presence is checked; a past date, or one outside days(), still passes here.
        if (date == null) add(Problem.DATE)
        if (!validName(name)) add(Problem.NAME)
        if (cleanPhone(phone) == null) add(Problem.PHONE)
    }

    /** The wire form, or `null` while any field has a problem. */
    fun request(slug: String, from: String): TourQuoteRequest? {
        // Past this point problems() is empty, so date is non-null and cleanPhone returns
        // non-null, and the two !! below cannot throw.
        if (problems().isNotEmpty()) return null
        val date = date!!.toString()
        // Party size is clamped, not rejected: 0 becomes 1 and 12 becomes 8.
        val pax = pax.coerceIn(1, MAX_PAX)
        val name = name.trim().replace(Regex("\\s+"), " ")
        val phone = cleanPhone(phone)!!
        // A note of only spaces is sent as null; a longer one is cut to its first 500 characters.
        val note = note.trim().take(500).takeIf { it.isNotEmpty() }
        // time is passed on unchecked; nothing here requires it to be one of TIMES, and null is
        // allowed.
        return TourQuoteRequest(
            slug,
            from,
            date,
            time,
            pax,
            name,
            phone,
            note,
        )
    }

    companion object {
        /** How many days ahead the date picker runs. */
        const val DAYS = 60

        /** The largest party size a request carries. */
        const val MAX_PAX = 8

        /**
         * A half-hour grid from 08:00 to 18:00.
         */
        val TIMES: List<String> = (8..18).flatMap { hour ->
            listOf(String.format(Locale.ROOT, "%02d:00", hour), String.format(Locale.ROOT, "%02d:30", hour))
        }.dropLast(1)

        /** The days a traveller may be offered, from tomorrow on. */
        fun days(today: LocalDate): List<LocalDate> =
            (1..DAYS).map { today.plusDays(it.toLong()) }

        /**
         * A name that looks like a name: at least two words, and at most 120 characters once
         * trimmed.
         */
        fun validName(raw: String): Boolean {
            val trimmed = raw.trim()
            // Dropping empties matters for a blank name, where split yields one empty string; "
            // Anna   Rossi " gives two words and passes.
            val words = trimmed.split(Regex("\\s+")).filter { it.isNotEmpty() }
            return words.size >= 2 && trimmed.length <= 120
        }

        /**
         * A phone number worth dialling back, returned as it should be stored (digits, plus a
         * leading `+` when one was typed). `null` when there are too few digits to reach anyone
         * or too many for a phone.
         *
         * Only the shape of the number is checked, not the number itself.
         */
        fun cleanPhone(raw: String): String? {
            val trimmed = raw.trim()
            val digits = trimmed.filter { it.isDigit() }
            val international = trimmed.startsWith("+") || trimmed.startsWith("00")
            // A leading "00" is the same international prefix as "+".
            val nine = if (trimmed.startsWith("00")) digits.removePrefix("00") else digits
            // The range counts digits only, so spaces, dashes and brackets never count toward it.
            if (nine.length !in 8..15) return null
            return if (international) "+$nine" else nine
        }

        /**
         * A form seeded from the traveller's own profile. Only name, phone and party size are
         * supplied; the date, time and note stay empty.
         */
        fun prefilled(displayName: String?, phone: String?, pax: Int = 2) = TourQuoteForm(
            pax = pax,
            name = displayName ?: "",
            phone = phone ?: "",
        )
    }
}
