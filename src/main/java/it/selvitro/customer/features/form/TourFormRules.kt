/*
 * Builds tour-form display values from group tiers without holding any state: a price summary
 * line, a starting price and the days to offer. fromPrice returns null when there are no tiers and
 * unitPrice is zero or negative.
 */
package it.selvitro.customer.features.form

import it.selvitro.customer.api.ProductDetail

/**
 * Pure tour-form helpers.
 */
object TourFormRules {

    /**
     * One segment per group tier, joined with " · ". [eur] formats each tier's
     * price; [first] renders the first segment and [next] the others, each with
     * the group size ("1–4", or a single number when min and max match).
     */
    fun tierLine(
        tiers: List<ProductDetail.GroupTier>,
        eur: (Double) -> String,
        first: (String, String) -> String,
        next: (String, String) -> String
    ): String = tiers.mapIndexed { i, t ->
        val span = if (t.minGuests == t.maxGuests) t.minGuests.toString()
        else "${t.minGuests}–${t.maxGuests}"
        // Example: tiers 1–4 at 50.0 and 5–5 at 45.0 give first(eur(50.0), "1–4") + " · " +
        // next(eur(45.0), "5"); an empty list yields "".
        if (i == 0) first(eur(t.price), span) else next(eur(t.price), span)
    }.joinToString(" · ")

    /**
     * Lowest price across the group tiers; falls back to a positive
     * [unitPrice] when there is no tier table.
     */
    fun fromPrice(tiers: List<ProductDetail.GroupTier>, unitPrice: Double): Double? =
        tiers.minOfOrNull { it.price } ?: if (unitPrice > 0) unitPrice else null

    /**
     * First five strip days, with today excluded.
     */
    fun <T> fiveDays(strip: List<T>, isToday: (T) -> Boolean): List<T> =
        strip.filterNot(isToday).take(5)
}
