/*
 * Turns a BoatInfo and ProductDetail into display values for the boat product screen and keeps no
 * state between calls. Every option-dependent method starts from sellable, so the UNKNOWN and
 * non-positive-price filter applies the same way everywhere. resolve and initialOption pick the
 * option. routeGroups feeds visibleRoutes and showAllCount to shape the route list, and barLeading
 * passes the resolved option to barPrice. clean is the shared trimming step that lets each text
 * fallback chain skip blank values, while wording and plural forms come from the supplied Strings.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.R
import it.selvitro.customer.api.BoatInfo
import it.selvitro.customer.api.BoatOption
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.Money
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Pure presentation logic for the boat product screen — option
 * selection, route grouping, the fact strip and the title
 * rating/operator line.
 *
 *  - options of kind `UNKNOWN` are not bookable and are filtered out;
 *  - an option price ≤ 0 is never sellable and can never be the minimum;
 *  - the preselected option is the cheapest sellable one.
 */
object BoatPresentation {

    /**
     * Options the operator actually sells, in catalog order: real
     * (`UNKNOWN` discarded) and with a price above zero.
     */
    fun sellable(boat: BoatInfo): List<BoatOption> = boat.options
        .filter { it.kind != BoatOption.Kind.UNKNOWN && it.price > 0.0 }

    /**
     * The option preselected when the screen opens: the cheapest
     * sellable one (same price -> first in the catalog), or `null`
     * when there is nothing bookable.
     */
    fun initialOption(boat: BoatInfo): BoatOption? = sellable(boat).minByOrNull { it.price }

    /**
     * The selected option when it is still sellable, else the cheapest
     * one (see [initialOption]).
     */
    fun resolve(boat: BoatInfo, id: String?): BoatOption? =
        sellable(boat).firstOrNull { it.id == id } ?: initialOption(boat)

    /** The sellable format options, in catalog order. */
    fun formats(boat: BoatInfo): List<BoatOption> =
        sellable(boat).filter { it.kind == BoatOption.Kind.FORMAT }

    /**
     * Catalog tours and routes grouped by departure point: same point
     * text -> same group, groups in catalog order. A missing point
     * falls back to the meeting point, then to the boat's departure
     * port.
     */
    fun routeGroups(boat: BoatInfo, meetingPoint: String?): List<RouteGroup> {
        // The fallback is computed once, so every route without its own departure point lands in
        // one group keyed by it. When both fallbacks are blank that key is null, giving a group
        // with no port heading.
        val fallbackPort = clean(meetingPoint) ?: clean(boat.departurePort)
        // groupBy keeps first-seen key order and catalog order inside each group. For example,
        // routes at A, B, A yield group A with two routes, then group B.
        return sellable(boat)
            .filter { it.kind == BoatOption.Kind.CATALOG || it.kind == BoatOption.Kind.ROUTE }
            .groupBy { clean(it.departurePoint) ?: fallbackPort }
            .map { (port, routes) -> RouteGroup(port, routes) }
    }

    /**
     * The routes actually rendered: the first [limit] across all the
     * [groups] in order; groups past the limit are dropped. When
     * [expanded], every group is returned as is.
     */
    fun visibleRoutes(
        groups: List<RouteGroup>,
        expanded: Boolean,
        limit: Int = VISIBLE_ROUTE_LIMIT,
    ): List<RouteGroup> {
        // Expanded mode ignores the limit entirely, so showAllCount returns null in the same
        // state.
        if (expanded) return groups
        // The budget is shared across groups and counts down as routes are taken. With limit 6 and
        // groups of 4, 3 and 2 routes, the first keeps 4 (budget 2), the second keeps 2 (budget
        // 0), and the third is dropped by the null return.
        var budget = limit
        return groups
            .mapNotNull { group ->
                if (budget <= 0) return@mapNotNull null
                // take returns at most the group's size, so a group smaller than the remaining
                // budget is kept whole.
                val shown = group.routes.take(budget)
                budget -= shown.size
                RouteGroup(group.port, shown)
            }
    }

    /**
     * The "show all" toggle count — the total number of routes, or
     * `null` when nothing is hidden.
     */
    fun showAllCount(
        groups: List<RouteGroup>,
        expanded: Boolean,
        limit: Int = VISIBLE_ROUTE_LIMIT,
    ): Int? = groups.sumOf { it.routes.size }.takeIf { !expanded && it > limit }

    /** The port heading of a group, or null when the group has no port. */
    fun routeHeader(group: RouteGroup, s: Strings): String? =
        group.port?.let { s.get(R.string.boats_options_from, it) }

    /** The "show all" toggle label, count and noun in the right case. */
    fun showAllText(count: Int, s: Strings): String = s.count(
        count = count,
        one = R.string.boats_options_show_all_one,
        many = R.string.boats_options_show_all,
    )

    /**
     * Fact strip, in order: guests, length, knots, skipper, fuel.
     * Guests, length and speed are shown only when above zero; skipper
     * and fuel are always shown.
     */
    fun facts(detail: ProductDetail, boat: BoatInfo, s: Strings): List<Fact> = buildList {
        // A null or non-positive guest count skips the tile. Only the first three tiles are
        // guarded, so the strip always has at least the skipper and fuel tiles.
        detail.maxGuests?.takeIf { it > 0 }?.let {
            add(Fact(FactIcon.GUESTS, s.count(it, R.string.boats_facts_guests_one, R.string.boats_facts_guests)))
        }
        boat.lengthM?.takeIf { it > 0.0 }?.let {
            // Length goes through number, so 12.5 renders as "12.5" in English and "12,5" in any
            // other language.
            add(Fact(FactIcon.LENGTH, s.get(R.string.boats_facts_length, number(it, s.language))))
        }
        boat.speedKnots?.takeIf { it > 0.0 }?.let {
            add(Fact(FactIcon.SPEED, s.get(R.string.boats_facts_speed, number(it, s.language))))
        }
        // Added unconditionally, whatever the boat data says.
        add(Fact(FactIcon.SKIPPER, s.get(R.string.boats_facts_skipper)))
        // The fuel tile always appears; only its text depends on fuelIncluded.
        add(
            Fact(
                FactIcon.FUEL,
                s.get(if (boat.fuelIncluded) R.string.boats_facts_fuel_included else R.string.boats_facts_fuel_extra),
            )
        )
    }

    /** A fact value: 2 decimals half-even, trailing zeros stripped, comma outside English. */
    fun number(value: Double, language: String): String {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 12.345 rounds half-even
        // to 12.34. toPlainString matters because 10.0 strips to scale -1, which would otherwise
        // print as 1E+1 rather than "10".
        val plain = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_EVEN)
            .stripTrailingZeros().toPlainString()
        // Only the exact code "en" keeps the dot; every other value gets a comma.
        return if (language == "en") plain else plain.replace('.', ',')
    }

    /** The boat header rating, shown only when BOTH parts are declared. */
    fun titleRating(detail: ProductDetail): Pair<Double, Int>? {
        // Any missing link in the chain returns null, so a rating is never shown without its
        // review count.
        val captain = detail.operatorInfo ?: return null
        val rating = captain.rating ?: return null
        val count = captain.reviewCount ?: return null
        return rating to count
    }

    /** The boat header detail line: the operator's name, when declared. */
    fun titleDetails(detail: ProductDetail): List<String> =
        listOfNotNull(clean(detail.operatorInfo?.name))

    /**
     * The port the departure block shows: the selected route's own
     * departure point, else the meeting point address, else the boat's
     * departure port, else null.
     */
    fun departurePort(option: BoatOption?, detail: ProductDetail, boat: BoatInfo): String? {
        // Only CATALOG and ROUTE options use their own departure point; a FORMAT option goes
        // straight to the meeting point address.
        if (option != null && (option.kind == BoatOption.Kind.CATALOG || option.kind == BoatOption.Kind.ROUTE)) {
            // A blank departure point falls through to the next fallback instead of returning an
            // empty heading.
            clean(option.departurePoint)?.let { return it }
        }
        clean(detail.meetingPoint?.address)?.let { return it }
        return clean(boat.departurePort)
    }

    /**
     * Extras panel line: name, price and the per-day marker, in
     * order — parts that are not declared are left out.
     */
    fun extraLine(extra: BoatInfo.Extra, s: Strings): String {
        // Extras use Money.eur, while the sticky bar uses Money.eurExact for option prices.
        val price = extra.price?.let { Money.eur(it, s.language) }
        val per = if (extra.perDay) s.get(R.string.boats_detail_per_day) else null
        // Undeclared parts are dropped before joining, so no separator dangles. An extra with only
        // a label yields just the label.
        return listOfNotNull(extra.label, price, per).joinToString(" · ")
    }

    /** Sticky-bar price line: a boat option price is per group. */
    fun barPrice(option: BoatOption, s: Strings): BarPrice = BarPrice(
        amount = Money.eurExact(option.price, s.language),
        caption = s.get(R.string.boats_per_group),
    )

    /**
     * The leading of the sticky bar: the resolved option's price, or a
     * request when there is no boat or no sellable option.
     */
    fun barLeading(detail: ProductDetail, selectedId: String?, s: Strings): BarLeading {
        // resolve returns null when no option is sellable, so a boat with only UNKNOWN or
        // zero-price options shows a request. A stale selectedId falls back to the cheapest option
        // rather than to a request.
        val option = detail.boat?.let { resolve(it, selectedId) } ?: return BarLeading.Request
        return BarLeading.Price(barPrice(option, s))
    }

    /** Trimmed; blank signals null so callers can chain fallbacks. */
    fun clean(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }

    /** Option routes offered for one departure port (`null` = port not declared). */
    data class RouteGroup(val port: String?, val routes: List<BoatOption>)

    /** Glyph of a fact tile — a closed set, the screen composes it. */
    enum class FactIcon { GUESTS, LENGTH, SPEED, SKIPPER, FUEL }

    /** One fact tile: icon and its combined caption (value + unit). */
    data class Fact(val icon: FactIcon, val text: String)

    /** Routes shown before the "show all" toggle. */
    const val VISIBLE_ROUTE_LIMIT = 6
}
