/*
 * Turns transfer requests, locations and vehicle choices into display text for the transfer page,
 * with every function reading localised strings from the passed Strings registry and keeping no
 * state. Location search folds both the query and the location fields through TextFold before
 * matching. Request lines draw on SelectionCopy and DateLabels, and car lines take booked seats
 * and bags from TransferFormRules. No function depends on another being called first, so they can
 * run in any order.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.R
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.api.TransferOperators
import it.selvitro.customer.api.Vehicle
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.booking.SelectionCopy
import it.selvitro.customer.features.form.TransferFormRules
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money
import it.selvitro.customer.format.TextFold

/**
 * Pure copy/derivation helpers for the transfer page. Each takes the [Strings] registry
 * explicitly and returns presentation-ready text.
 */
object TransferCopy {

    /**
     * Splits the night-surcharge banner into its two halves — the leading label and the
     * muted status bit — so the status can be styled apart from the label. The cut is
     * made at the first " ("; without one the whole text is the label.
     */
    fun nightBannerParts(
        applied: Boolean,
        surcharge: Double?,
        strings: Strings,
        text: String = strings.get(R.string.transfer_night_surcharge),
    ): Pair<String, String> {
        // The status is built before the text is cut, so both return branches append the same
        // status.
        var status = strings.get(
            if (applied) R.string.transfer_night_applied else R.string.transfer_night_not_applied,
        )
        // The amount is added only when the surcharge is applied and positive; a zero, null or
        // not-applied surcharge leaves the bare status.
        if (applied && surcharge != null && surcharge > 0) {
            status += " (+${Money.eur(surcharge, strings.language)})"
        }
        val cut = text.indexOf(" (")
        // Without " (" the label is the whole text, and the second half starts with a space and
        // the middle dot.
        if (cut < 0) return text to " \u00b7 $status"
        // For example "Night (22-6)" yields "Night" and " (22-6) · " plus the status, so joining
        // the two halves gives back the full line.
        return text.substring(0, cut) to "${text.substring(cut)} \u00b7 $status"
    }

    /**
     * Everything up to and including the first ". " followed by more text, then the
     * rest; or the whole string if there is no such break.
     */
    fun sentences(text: String): List<String> {
        val sep = text.indexOf(". ")
        // The check sep + 2 < length needs at least one character after ". ", so "Done. " stays a
        // single element. Only the first break splits the text, and any later sentences stay in
        // the second part.
        return if (sep >= 0 && sep + 2 < text.length) {
            // For example "Call us. We reply." gives "Call us." with its full stop, then "We
            // reply." with the space dropped.
            listOf(text.substring(0, sep + 1), text.substring(sep + 2))
        } else {
            listOf(text)
        }
    }

    /**
     * Filters the location list by a free-text [query] against name and (optional) region,
     * both folded. An already-selected [excluding] slug is dropped so a location can't be
     * picked twice.
     */
    fun filterLocations(
        locations: List<TransferLocation>,
        query: String,
        excluding: String?,
    ): List<TransferLocation> {
        // A blank or whitespace-only query folds to empty and keeps every location except the
        // excluded one.
        val needle = TextFold.fold(query.trim())
        // A null excluding never equals a slug, so nothing is dropped, and a null region is
        // matched as an empty string.
        return locations.filter { loc ->
            loc.slug != excluding &&
                (needle.isEmpty() || TextFold.fold(loc.name).contains(needle) || TextFold.fold(loc.region ?: "").contains(needle))
        }
    }

    /**
     * Summary line of the request: the schedule followed by the party line
     * (passengers and luggage), joined by a middle dot.
     */
    fun summary(asked: TransferQuoteModel.QuoteRequest, strings: Strings): String =
        listOfNotNull(
            SelectionCopy.dayAndTime(asked.dateString, asked.timeString, strings),
            SelectionCopy.passengersAndLuggage(asked.pax, asked.largeLuggage, strings),
        ).joinToString(" \u00b7 ")

    /** Localised vehicle label ("Sedan" / "Minivan"); anything but the sedan reads as minivan. */
    fun vehicleName(vehicle: Vehicle, strings: Strings): String = when (vehicle) {
        Vehicle.SEDAN -> strings.get(R.string.transfer_sedan)
        else -> strings.get(R.string.transfer_minivan)
    }

    /**
     * Vehicle descriptor: the sedan has its own fixed line, other vehicles show the
     * `{min}–{max}` passenger span.
     */
    fun paxRange(vehicle: Vehicle, strings: Strings): String = when (vehicle) {
        // Other vehicles fill in the first and last values of paxRange, so a range of 5..7 passes
        // 5 and 7 to the template.
        Vehicle.SEDAN -> strings.get(R.string.transfer_pax_range_sedan)
        else -> strings.get(
            R.string.transfer_pax_range,
            vehicle.paxRange.first,
            vehicle.paxRange.last,
        )
    }

    /**
     * Line naming the car with the booked seats and bags from [TransferFormRules].
     */
    fun carLine(option: TransferOperators.VehicleOption, name: String, strings: Strings): String {
        // Seats and bags come from the booked option through TransferFormRules, not from the
        // vehicle's full capacity as in capacity().
        val seats = TransferFormRules.seats(option)
        val bags = TransferFormRules.bags(option)
        // A sedan booked for fewer than four names the car and the bags only.
        return if (option.vehicle == Vehicle.SEDAN && seats < 4) {
            strings.get(R.string.form_transfer_car_line_sedan, name, bags)
        } else {
            strings.get(R.string.form_transfer_car_line, name, seats, bags)
        }
    }

    /**
     * The "Up to {seats} passengers, {bags} luggage" capacity line — what fits the car.
     * For the sedan only the bags are filled in.
     */
    fun capacity(vehicle: Vehicle, strings: Strings): String = when (vehicle) {
        // Capacity uses the vehicle's own bag count and, for non-sedans, the upper passenger
        // bound, so it states what fits rather than what was booked.
        Vehicle.SEDAN -> strings.get(
            R.string.transfer_capacity_sedan,
            vehicle.bags,
        )
        else -> strings.get(
            R.string.transfer_capacity,
            vehicle.paxRange.last,
            vehicle.bags,
        )
    }

    /** Pre-filled WhatsApp message. */
    fun whatsAppMessage(asked: TransferQuoteModel.QuoteRequest, strings: Strings): String =
        strings.get(
            R.string.transfer_whatsapp_prefill,
            asked.from?.name ?: "",
            asked.to?.name ?: "",
            DateLabels.weekdayDayMonthYear(asked.date, strings.language),
            asked.timeString,
            strings.count(asked.pax, R.string.product_passengers_one, R.string.product_passengers),
            strings.get(if (asked.largeLuggage) R.string.transfer_luggage_large else R.string.transfer_luggage_cabin),
        )
}
