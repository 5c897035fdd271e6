/*
 * Builds the localized price text for an experience offer, returning one string per display line.
 * Every call goes through the passed Strings for both resource lookups and the language given to
 * Money.eur, and the object keeps no state of its own.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.R
import it.selvitro.customer.api.ExperienceMode
import it.selvitro.customer.api.ExperienceOffer
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.Money

/** Presentation helpers for experience offers. */
object ExperiencePresentation {

    /**
     * The price summary lines for [offer] under [mode], in the customer's language:
     * - SHARED: one line with the per-person price plus capacity. A second line states the
     *   minimum guest count when it's above 1, with a hint appended when [privateAvailable].
     * - Otherwise: one line per group tier, in order, with the guest range and the tier price.
     */
    fun priceLines(
        offer: ExperienceOffer,
        mode: ExperienceMode,
        strings: Strings,
        privateAvailable: Boolean = false,
    ): List<String> {
        // Copying shared into a local lets the null check below smart-cast it, so its fields can
        // be read without further checks.
        val shared = offer.shared
        // SHARED mode with no shared data falls through to the group tiers rather than returning
        // early.
        if (mode == ExperienceMode.SHARED && shared != null) {
            val capacity = strings.get(
                R.string.tours_exp_seats_up_to,
                shared.seats,
            )
            val line = Money.eur(shared.pricePerPerson, strings.language) + " " +
                strings.get(R.string.tours_offers_per_person) + " · " + capacity
            // A minGuests of 0 or 1 gives only the price line.
            if (shared.minGuests <= 1) return listOf(line)
            val charter = strings.get(R.string.tours_exp_min_guests, shared.minGuests)
            val offered = if (privateAvailable) {
                charter + " · " + strings.get(R.string.tours_exp_min_guests_hint)
            } else {
                charter
            }
            return listOf(line, offered)
        }
        // An offer with no group data, or no tiers, gives an empty list.
        return (offer.group?.tiers ?: emptyList()).map { tier ->
            val range = if (tier.minGuests == tier.maxGuests) {
                "${tier.minGuests}"
            } else {
                "${tier.minGuests}–${tier.maxGuests}"
            }
            // A tier of 2 to 6 guests shows its range as "2–6", while 4 to 4 shows just "4".
            strings.get(R.string.tours_exp_tier, range, Money.eur(tier.price, strings.language))
        }
    }
}
