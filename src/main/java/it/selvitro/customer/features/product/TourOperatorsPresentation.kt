/*
 * Builds the text for one operator row on the Offers screen from a TourOperator and a localized
 * Strings source: a price line, a facts line and a list subtitle. Every label comes from string
 * resources, and Money.eur formats the price in the Strings language, so each function only picks
 * the pieces and sets their order.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.R
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.Money

/**
 * Display helpers for each operator row on the Offers screen.
 */
object TourOperatorsPresentation {

    /** "From <price> per person" / "From <price> per group": the card price. */
    fun priceLine(op: TourOperator, strings: Strings): String {
        val unit = if (op.perPerson) strings.get(R.string.tours_offers_per_person)
        else strings.get(R.string.tours_offers_per_group)
        return "${strings.get(R.string.tours_offers_from)} ${Money.eur(op.fromPrice, strings.language)} $unit"
    }

    /** Duration, seats and boat count, one dot-separated line. A duration that
     *  doesn't read as hours is shown as written. */
    fun factsLine(op: TourOperator, strings: Strings): String {
        val parts = mutableListOf<String>()
        // The let block yields Unit, not null, so the run branch runs only when hours rejects the
        // text; then a raw duration such as "about 3 hours" is shown trimmed, and blank text adds
        // nothing.
        TourRequestRules.hours(op.durationHours)?.let {
            parts += strings.get(R.string.tours_offers_hours, it)
        } ?: run {
            val raw = op.durationHours?.trim().orEmpty()
            if (raw.isNotEmpty()) parts += raw
        }
        op.maxGuests?.takeIf { it > 0 }?.let {
            parts += strings.get(R.string.tours_offers_seats, it)
        }
        // A single boat adds no part, so the boat count shows only for two or more.
        if (op.boatsCount > 1) {
            parts += strings.count(
                count = op.boatsCount,
                one = R.string.tours_offers_boats_one,
                many = R.string.tours_offers_boats,
            )
        }
        // The parts are joined with a spaced middle dot, and an operator with no facts gives an
        // empty string.
        return parts.joinToString(" \u00B7 ")
    }

    /** Subtitle with the operator count, singular for one. */
    fun subtitle(count: Int, strings: Strings): String =
        if (count == 1) strings.get(R.string.tours_offers_sub_one)
        else strings.get(R.string.tours_offers_sub, count)
}
