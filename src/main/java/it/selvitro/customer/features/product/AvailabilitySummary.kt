/*
 * Turns an AvailabilityModel into the product screen's summary line and minimum-stay hint, with
 * all wording taken from SelectionCopy and Strings.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.R
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.booking.SelectionCopy

/**
 * The "what's selected" line of the product screen, or `null` when [SelectionCopy]
 * yields nothing for the current selection.
 *
 * Reuses [SelectionCopy] so that day, nights and participants read the same way.
 */
object AvailabilitySummary {

    /**
     * Stays are summarised by check-in, check-out and nights; every other kind by day, departure
     * time and participants.
     */
    fun line(
        model: AvailabilityModel,
        departureTime: String?,
        strings: Strings,
    ): String? = if (model.kind == ProductKind.STAY) {
        SelectionCopy.stay(model.checkIn, model.checkOut, model.nights, strings)
    } else {
        // A null from dayAndTime makes the whole line null, so participants never appear alone.
        SelectionCopy.dayAndTime(model.selectedDate, departureTime, strings)?.let {
            "$it · ${SelectionCopy.participants(model.guests, strings)}"
        }
    }

    /**
     * For a stay whose check-in is chosen but check-out is not, names the minimum stay
     * when it is longer than one night; otherwise `null`.
     */
    fun hint(model: AvailabilityModel, strings: Strings): String? {
        if (model.kind != ProductKind.STAY) return null
        if (model.checkIn == null) return null
        if (model.checkOut != null || model.minNights <= 1) return null
        // Example: minNights 3, check-in set and no check-out gives the min-stay label and the
        // count for 3 nights, joined by " · ".
        return listOf(
            strings.get(R.string.product_min_stay),
            strings.count(model.minNights, R.string.product_nights_one, R.string.product_nights),
        ).joinToString(" · ")
    }
}
