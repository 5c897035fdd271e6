/*
 * Builds the short text lines on a boat card from optional model, operator, route, guest and price
 * values, returning null for any line with nothing to show. Each builder reduces its inputs to
 * non-null pieces and passes them to join, which links them with the middle-dot separator. Counts
 * and prices go through Strings for localised wording.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.Money
import java.util.Locale

/**
 * Pure string building for the boat card.
 */
object BoatCardText {

    private const val SEPARATOR = " · "

    /** Model and operator joined by a middle dot; null when both are blank. */
    fun subtitle(model: String?, operator: String?): String? =
        join(listOf(model.clean(), operator.clean()))

    /** Routes / guest-capacity metadata line; null when both are unknown or zero. */
    fun meta(res: Strings, routes: Int?, guests: Int?): String? {
        fun count(n: Int?, one: Int, many: Int): String? {
            // A zero or negative count yields null, so routes=0 with guests=4 gives only the guest
            // text, without a separator.
            val value = n?.takeIf { it > 0 } ?: return null
            return res.count(value, one, many)
        }
        return join(
            listOf(
                count(routes, R.string.boats_card_routes_one, R.string.boats_card_routes),
                count(guests, R.string.boats_card_guests_one, R.string.boats_card_guests),
            ),
        )
    }

    /** "From €X" when a positive starting price exists, else null. */
    fun price(res: Strings, priceFrom: Double?): String? {
        val value = priceFrom?.takeIf { it > 0 } ?: return null
        return res.get(R.string.boats_card_price_from, Money.eur(value, res.language))
    }

    /** "from €X · N boat(s)". */
    fun routeLine(res: Strings, price: Double, boats: Int): String =
        "${res.get(R.string.common_from).lowercase(Locale.ROOT)} ${Money.eur(price, res.language)} · " +
            res.count(boats, R.string.boat_route_boats_one, R.string.boat_route_boats)

    /**
     * Whitespace-only input counts as blank, so "  " becomes null and join drops it.
     */
    private fun String?.clean(): String? = this?.trim()?.takeUnless { it.isEmpty() }

    /**
     * A single surviving part is returned unchanged, and no parts give null rather than an empty
     * string.
     */
    private fun join(parts: List<String?>): String? =
        parts.filterNotNull().takeIf { it.isNotEmpty() }?.joinToString(SEPARATOR)
}
