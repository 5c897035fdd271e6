/*
 * Turns transfer wizard state into display text: extras, stops, guides, child seat ages, bulky
 * item counts and refused requests. Every resource is read through Strings, so the wording follows
 * its language. duration() is the shared building block, and summaries, stop values and the stop
 * button all call it so lengths read the same everywhere. Error text first checks the known
 * refusal codes and hands everything else to TransferLiveCopy.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.Money
import java.util.Locale

/**
 * The text of the transfer wizard, built through [Strings].
 */
internal object GaraCopy {
    /**
     * A length in minutes, written as minutes, whole hours, or hours and minutes.
     */
    fun duration(
        minutes: Int,
        strings: Strings,
    ): String =
        when {
            // Anything under an hour stays in minutes, including zero and negative values. For
            // example, 45 gives the minutes string filled with 45.
            minutes < 60 -> strings.get(R.string.gara_minutes, minutes)
            // Whole hours drop the minutes, so 120 gives the hours string with 2. Otherwise 135
            // splits into 2 hours and 15 minutes.
            minutes % 60 == 0 -> strings.get(R.string.gara_hours, minutes / 60)
            else -> strings.get(R.string.gara_hours_minutes, minutes / 60, minutes % 60)
        }

    /**
     * "English", "Italiano" — the language named in itself and capitalised, or the
     * uppercased code when the platform has no name for it.
     */
    fun languageName(code: String): String {
        val locale = Locale.forLanguageTag(code)
        // The language is named in its own locale, so "it" reads Italiano. A tag the platform
        // cannot name gives an empty display name, which ifEmpty replaces with the uppercased
        // code.
        return locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }.ifEmpty {
            code.uppercase(Locale.ROOT)
        }
    }

    /**
     * The title lists the transfer and each extra that was picked, joined by " + ".
     */
    fun summaryTitle(
        extras: TransferExtras,
        strings: Strings,
    ): String {
        // The transfer always comes first. Extras then follow in a fixed order: the stop, its
        // guide, the second pickup, then the disposal hours.
        val parts = mutableListOf(strings.get(R.string.gara_summary_transfer))
        extras.stop?.let { stop ->
            parts.add(
                strings.get(
                    R.string.gara_summary_stop,
                    stop.label.trim(),
                    duration(stop.minutes, strings),
                ),
            )
            // A guide is only listed when it sits under a stop, shown by its language code
            // uppercased.
            stop.guide?.let { parts.add(strings.get(R.string.gara_summary_guide, it.language.uppercase())) }
        }
        // A blank second pickup counts as none.
        extras.secondPickup?.takeIf { it.isNotBlank() }?.let {
            parts.add(strings.get(R.string.gara_summary_second))
        }
        extras.disposalHours?.let { parts.add(strings.get(R.string.gara_summary_disposal, it)) }
        return parts.joinToString(" + ")
    }

    fun summarySubtitle(
        extras: TransferExtras,
        strings: Strings,
    ): String {
        val base =
            when {
                // A stop on its own gets the stop subtitle. Any other mix uses needsQuote to
                // choose between the add-ons subtitle and the plain ride one.
                extras.stop != null && extras.secondPickup.isNullOrBlank() && extras.disposalHours == null ->
                    strings.get(R.string.gara_summary_sub_stop)
                extras.needsQuote -> strings.get(R.string.gara_summary_sub_addons)
                else -> strings.get(R.string.gara_summary_sub_ride)
            }
        // If the guide has a price, a formatted euro amount is appended after a middle dot,
        // whichever subtitle was chosen.
        val price = extras.stop?.guide?.price
        return if (price != null) {
            base + " · " + strings.get(R.string.gara_summary_sub_guide, Money.eur(price, strings.language))
        } else {
            base
        }
    }

    /** The chosen stop: its label and how long it lasts. */
    fun stopValue(
        stop: StopChoice,
        strings: Strings,
    ): String = "${stop.label.trim()} · ${duration(stop.minutes, strings)}"

    /** The stop, its length and the guide's language; null without a guide. */
    fun guideValue(
        stop: StopChoice,
        strings: Strings,
    ): String? =
        stop.guide?.let {
            "${stop.label.trim()} · ${duration(stop.minutes, strings)} · ${languageName(it.language)}"
        }

    /**
     * The number of seats and the age brackets they cover, in bracket order; null with no
     * ages.
     */
    fun seatsValue(
        ages: List<Int>,
        strings: Strings,
    ): String? {
        if (ages.isEmpty()) return null
        // The loop runs over the brackets rather than the ages. So ages [5, 0, 5] still count 3
        // seats, but each matching bracket is named once, in SeatAge order.
        val labels =
            SeatAge.entries
                .filter { bracket -> ages.any { seatAge(it) == bracket } }
                .joinToString(", ") { it.label }
        return strings.get(R.string.gara_seats_value, ages.size, labels)
    }

    /**
     * The bracket a child of [years] falls in: the last one whose starting age has been
     * reached, or [SeatAge.BABY].
     */
    fun seatAge(years: Int): SeatAge = SeatAge.entries.lastOrNull { years >= it.years } ?: SeatAge.BABY

    /**
     * The bulky items as a count — "3 items" — or null with none.
     */
    fun bulkyValue(
        count: Int,
        strings: Strings,
    ): String? = if (count <= 0) null else strings.count(count, R.string.gara_items_one, R.string.gara_items)

    /** The stop button names the chosen stop, its length and the guide if one is taken. */
    fun stopButton(
        label: String,
        minutes: Int,
        withGuide: Boolean,
        strings: Strings,
    ): String {
        // With a guide, the short guide label is joined after the duration with " + ".
        val choice =
            if (withGuide) {
                "${label.trim()} ${duration(minutes, strings)} + ${strings.get(R.string.gara_guide_short)}"
            } else {
                "${label.trim()} ${duration(minutes, strings)}"
            }
        return strings.get(R.string.gara_stop_add, choice)
    }

    /** The guide's description, its price per person or per group, and the fixed-price note. */
    fun guideLine(
        description: String?,
        price: Double?,
        unit: String?,
        strings: Strings,
    ): String =
        listOfNotNull(
            description?.takeIf { it.isNotBlank() },
            price?.let {
                "${Money.eur(it, strings.language)} " +
                    strings.get(if (unit == "person") R.string.common_per_person else R.string.common_per_group)
            },
            strings.get(R.string.gara_fixed_price),
        ).joinToString(" · ")

    /**
     * The passenger count picks its singular or plural wording through strings.count.
     */
    fun pax(
        n: Int,
        strings: Strings,
    ): String = strings.count(n, R.string.product_passengers_one, R.string.product_passengers)

    /**
     * A refused request is answered with its reason; codes not known here fall back to
     * [TransferLiveCopy].
     */
    fun requestError(
        error: Throwable,
        strings: Strings,
    ): String {
        // Only Conflict and BadRequest carry a code. Any other error gets null here and goes
        // straight to the fallback.
        val code =
            when (error) {
                // Only the part of a conflict's code before ':' is matched.
                is ApiError.Conflict -> error.code.substringBefore(':')
                is ApiError.BadRequest -> error.code
                else -> null
            }
        // Each known code returns at once with its own message, and too_close reuses the
        // live-transfer string.
        when (code) {
            "not_editable" -> return strings.get(R.string.gara_err_not_editable)
            "nothing_changed" -> return strings.get(R.string.gara_err_nothing_changed)
            "invalid_trip" -> return strings.get(R.string.gara_err_invalid_trip)
            "edit_limit" -> return strings.get(R.string.gara_err_edit_limit)
            "not_cancellable" -> return strings.get(R.string.gara_err_not_cancellable)
            "too_close" -> return strings.get(R.string.transferlive_err_too_close)
        }
        // This is reached by unknown codes and by errors that carry no code.
        return TransferLiveCopy.error(error, strings)
    }
}
