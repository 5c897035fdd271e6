/*
 * Builds text for tour-NCC offers: a count subtitle, a facts line and a vehicle label. Each one is
 * resolved through Strings resource lookups.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.R
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.app.Strings

/** Compose-free presentation helpers for the tour-NCC step. All user-facing strings are resolved through
 * [Strings]. */
object TourNccPresentation {
    /** Offers subtitle, with a singular form for a single operator. */
    fun subtitle(count: Int, strings: Strings): String =
        if (count == 1) strings.get(R.string.tours_ncc_offers_sub_one)
        else strings.get(R.string.tours_ncc_offers_sub, count)

    /** Facts line: hours and return trip, omitting whatever is missing, joined by · . */
    fun factsLine(op: TourNcc.Operator, strings: Strings): String {
        // Only facts that are present get added, so the list holds zero, one or two entries.
        val parts = buildList {
            // TourRequestRules.hours decides whether the duration appears, and a null result skips
            // it.
            TourRequestRules.hours(op.durationHours)?.let { add(strings.get(R.string.tours_offers_hours, it)) }
            // A null or blank return label counts as missing.
            val ret = op.returnLabel?.takeIf { it.isNotBlank() }
            if (ret != null) add(strings.get(R.string.tours_ncc_return, ret))
        }
        // Two facts give "A · B", one fact gives it alone, and none gives an empty string.
        return parts.joinToString(" · ")
    }

    /** Localized label for the vehicle type. */
    fun vehicle(v: TourNcc.Vehicle, strings: Strings): String =
        strings.get(if (v.isSedan) R.string.tours_ncc_vehicle_sedan else R.string.tours_ncc_vehicle_minivan)
}
