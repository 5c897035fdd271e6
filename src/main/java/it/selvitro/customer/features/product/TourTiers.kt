/*
 * Turns a list of group tiers into one label, joining each tier's price and guest band with " · ".
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.app.Strings

/**
 * Builds the label listing every group tier with its price and guest band.
 */
internal object TourTiers {
    /**
     * A tier with min 3 and max 6 shows "3–6", while min 2 and max 2 shows "2". An empty list
     * gives an empty string.
     */
    fun label(tiers: List<ProductDetail.GroupTier>, strings: Strings, euro: (Double) -> String): String =
        tiers.mapIndexed { i, t ->
            val band = if (t.minGuests == t.maxGuests) "${t.minGuests}" else "${t.minGuests}–${t.maxGuests}"
            // Only the first tier uses the "first" string; later tiers use "next". Each gets the
            // euro price, then the band.
            strings.get(
                if (i == 0) R.string.tours_tiers_first else R.string.tours_tiers_next,
                euro(t.price),
                band,
            )
        }.joinToString(" · ")
}
