/*
 * Turns raw tour data into what the tours screen shows: the price label for each tour, which tours
 * pass a duration and theme lens, how per-meta driver cards are built, ordered and given covers,
 * and how durations, money and summary lines are worded. Everything here is stateless and pure
 * apart from the Strings lookups. The price variant picked by priceShown feeds amount, which
 * drives both byPrice and the card sorts. metaViews calls metaView for each meta, drops empty
 * cards under a lens, then applies themeOrder, the optional price sort and distinctImages in that
 * order, so covers are dealt out in the final display order.
 */
package it.selvitro.customer.features.tours

import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.TourItem
import it.selvitro.customer.api.TourMeta
import it.selvitro.customer.api.TourPrice
import it.selvitro.customer.api.TourTheme
import it.selvitro.customer.api.ToursGrouped
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.product.TourTiers
import it.selvitro.customer.format.Money

/**
 * Tours rules — filtering, grouping, sorting and formatting of tour data, kept separate from
 * the screen.
 */
object TourLogic {

    /**
     * Maps the price kind to a display variant, and only Green carries fromName. FROM_HERE,
     * FROM_DEPARTURE and single-tier FIXED read amount with `!!`, so for those kinds a null amount
     * throws instead of falling through to None.
     */
    fun priceShown(
        price: TourPrice,
        fromName: String?,
        tiers: List<ProductDetail.GroupTier> = emptyList(),
    ): PriceShown = when (price.kind) {
        TourPrice.Mode.FROM_HERE -> PriceShown.Green(price.amount!!, fromName)
        TourPrice.Mode.FROM_DEPARTURE -> PriceShown.OtherDeparture(price.amount!!, price.departureName)
        // With two or more tiers the cheapest tier wins, and the second flag is false regardless
        // of unit. For example, tiers priced 120, 90 and 150 give Fixed(90, false, true). With
        // zero or one tier, price.amount and its unit are used instead.
        TourPrice.Mode.FIXED -> if (tiers.size > 1) {
            PriceShown.Fixed(tiers.minOf { it.price }, false, true)
        } else {
            PriceShown.Fixed(price.amount!!, price.unit == "per_person")
        }
        TourPrice.Mode.REQUEST -> PriceShown.Request
        TourPrice.Mode.NONE -> PriceShown.None
    }
    /** Which trips open the quote form instead of booking. */
    fun asksQuote(item: TourItem): Boolean = item.price.kind == TourPrice.Mode.REQUEST

    /** The numeric "from" price the Price sort orders by (or null when the tour has none). */
    fun amount(item: TourItem): Double? = when (val shown = priceShown(item, fromName = null)) {
        is PriceShown.Green -> shown.amount
        is PriceShown.OtherDeparture -> shown.amount
        is PriceShown.Fixed -> shown.amount
        else -> null // .request / .none
    }

    /** Price-less rows last, the rest low → high. */
    fun byPrice(items: List<TourItem>): List<TourItem> =
        items.sortedWith(
            compareBy<TourItem> { amount(it) == null }
                .thenBy { amount(it) ?: 0.0 },
        )

    /** True when no theme is set or the tour carries it. */
    fun hasTheme(item: TourItem, theme: String?): Boolean = theme == null || item.themes.contains(theme)

    /**
     * Filter a tour list by duration + optional theme, sorted by price when [sortByPrice] is on.
     */
    fun filter(
        items: List<TourItem>,
        duration: DurationFilter,
        sortByPrice: Boolean,
        theme: String? = null,
    ): List<TourItem> = items
        .filter { duration.matches(it) && hasTheme(it, theme) }
        .let { if (sortByPrice) byPrice(it) else it }

    /**
     * A no-filter per-meta view uses the server rollups; a duration or theme filter recomputes
     * them from the matching tours.
     */
    fun metaView(meta: TourMeta, duration: DurationFilter, theme: String? = null): MetaView {
        // No filter and no theme: the pre-rolled server values, falling back to the tours' own durations.
        if (duration == DurationFilter.ALL && theme == null)
            // Each duration end falls back separately, so a server min with no server max still
            // gets its max from the tours.
            return MetaView(
                meta,
                meta.tours,
                meta.durationMinMinutes ?: minDuration(meta.tours),
                meta.durationMaxMinutes ?: maxDuration(meta.tours),
                meta.fromPrice,
            )
        // This is the same predicate as filter(), so card counts agree with the list a card opens.
        val matching = meta.tours.filter { duration.matches(it) && hasTheme(it, theme) }
        // Card price: the cheapest amount among the matching FROM_HERE tours only.
        val price = matching.filter { it.price.kind == TourPrice.Mode.FROM_HERE }.mapNotNull { it.price.amount }.minOrNull()
        // Only under a theme does the cover move to the first matching tour that has an image. The
        // price above counts FROM_HERE tours only, so a meta whose matches are all FROM_DEPARTURE
        // gets a null fromPrice and sorts with the price-less cards.
        val image = if (theme != null)
            matching.firstNotNullOfOrNull { it.card.imageUrl } ?: meta.imageUrl
        else meta.imageUrl
        // imageUrl is passed explicitly here, while the unfiltered branch relies on the default,
        // meta.imageUrl.
        return MetaView(meta, matching, minDuration(matching), maxDuration(matching), price, image)
    }

    /**
     * The driver cards under a lens: per-meta views, with [theme] set ordered by relevance
     * (see [themeOrder]) and given distinct tour images (see [distinctImages]); optionally
     * sorted by price.
     */
    fun metaViews(metas: List<TourMeta>, duration: DurationFilter, sortByPrice: Boolean, theme: String? = null): List<MetaView> {
        // Unfiltered, every meta stays; under a filter or theme only metas with matching tours do.
        var mapped = metas.map { metaView(it, duration, theme) }
            .filter { (duration == DurationFilter.ALL && theme == null) || it.count > 0 }
        // Relevance ordering runs before the price sort. sortedWith is stable, so cards with equal
        // prices keep their relevance order.
        if (theme != null) mapped = themeOrder(mapped)
        // This uses the same key as byPrice, so cards without a from-price go last and the rest go
        // from cheapest to dearest.
        if (sortByPrice) mapped = mapped.sortedWith(
            compareBy<MetaView> { it.fromPrice == null }.thenBy { it.fromPrice ?: 0.0 },
        )
        // After the sort, so images are dealt out in the displayed order.
        return if (theme == null) mapped else distinctImages(mapped)
    }

    /**
     * Price-less cards last, then by relevance = matching tours ÷ all of the meta's tours, descending.
     */
    fun themeOrder(views: List<MetaView>): List<MetaView> =
        views.sortedWith(
            compareBy<MetaView> { it.fromPrice == null }
                .thenByDescending { it.count.toDouble() / maxOf(it.meta.tours.size, 1) },
        )

    /**
     * The theme chips with the selected one moved first; unchanged when no theme matches [selected].
     */
    fun selectedFirst(themes: List<TourTheme>, selected: String?): List<TourTheme> {
        // When selected is null or matches no key, the original list is returned as is. Otherwise
        // every chip sharing that key is removed from the rest, so duplicates after the first are
        // dropped.
        val armed = themes.firstOrNull { it.key == selected } ?: return themes
        return listOf(armed) + themes.filter { it.key != selected }
    }

    /**
     * Gives each card, in order, the first of its tours' images no earlier card has taken,
     * falling back to the card's own cover. No URL is ever invented.
     */
    fun distinctImages(views: List<MetaView>): List<MetaView> {
        // This set is shared across the whole map, so earlier cards claim images before later
        // ones.
        val taken = HashSet<String>()
        // HashSet.add returns true only for a URL not yet present, so firstOrNull(taken::add) both
        // finds the first free tour image and records it. For example, card A with tour images [x,
        // y] and card B with [x, z] end up with x and z. When every tour image is taken, the card
        // keeps its own cover even if another card already shows it. A card with no images at all
        // comes back unchanged.
        return views.map { view ->
            val pick = view.tours.mapNotNull { it.card.imageUrl }.firstOrNull(taken::add)
                ?: view.imageUrl ?: return@map view
            // This matters when the pick came from the fallback cover: recording it keeps later
            // cards from reusing it. For a tour image it was already added above.
            taken.add(pick)
            // A card is only copied when its cover actually changes.
            if (pick == view.imageUrl) view else view.copy(imageUrl = pick)
        }
    }

    /** Count badge for a meta's driver card, honouring the lens (a filter forces the filtered count). */
    fun metaCount(view: MetaView, duration: DurationFilter, theme: String? = null): Int =
        if (duration == DurationFilter.ALL && theme == null) maxOf(view.meta.count, view.tours.size) else view.count

    /** Every tour the screen actually shows — guided, meta and elsewhere tours, stopovers, shared boats, activities. */
    fun screenItems(data: ToursGrouped): List<TourItem> =
        data.guided + (data.driver.metas + data.driver.elsewhere).flatMap { it.tours } +
            data.driver.stopovers + data.sharedBoats + data.activities

    /**
     * Lens size for one theme pill: how many screen tours fit [duration] AND carry [theme].
     */
    fun durationCount(data: ToursGrouped, duration: DurationFilter, theme: String): Int =
        screenItems(data).count { duration.matches(it) && it.themes.contains(theme) }

    /**
     * Tours without a duration are skipped, and null comes back when none has one.
     */
    private fun minDuration(items: List<TourItem>): Int? = items.mapNotNull { it.duration }.minOrNull()
    private fun maxDuration(items: List<TourItem>): Int? = items.mapNotNull { it.duration }.maxOrNull()

    /**
     * The half-day / full-day sections for one meta's tour list, after the duration filter and
     * optional price sort.
     */
    fun sections(tours: List<TourItem>, duration: DurationFilter, sortByPrice: Boolean): MetaSections {
        // No theme is passed here, so sections apply only the duration lens. Both halves keep the
        // filtered and possibly price-sorted order.
        val items = filter(tours, duration, sortByPrice)
        return MetaSections(
            half = items.filter { it.halfDay },
            full = items.filter { !it.halfDay },
        )
    }

    /**
     * The hour bounds for a tour list: from its shortest tour (rounded down, at least 1) to its
     * longest (rounded up). Returns null when no tour has a duration.
     */
    fun hoursRange(items: List<TourItem>): Pair<Int, Int>? {
        val durations = items.mapNotNull { it.duration }
        if (durations.isEmpty()) return null
        // For example, durations 45 and 200 minutes give a floor of 0, raised to 1, and a ceiling
        // of (200 + 59) / 60 = 4, so the result is (1, 4).
        val from = maxOf(Math.floorDiv(durations.minOrNull()!!, 60), 1)
        val to = ceilHours(durations.maxOrNull()!!)
        return from to to
    }

    /** ceil(minutes / 60) — the hour step that fully covers the given minutes. */
    private fun ceilHours(minutes: Int): Int = (minutes + 59) / 60

    /** Whole hours show as "2 h", :30 as "2.5 h"/"2,5 h", other remainders as minutes ("45 min")
     *  or hours plus minutes ("2 h 15"). */
    fun duration(minutes: Int, language: String): String {
        // The hours and minutes come from integer division and remainder. For example, 135 becomes
        // "2 h 15" and 90 becomes "1.5 h" in English. 45 becomes "45 min", while 30 takes the
        // half-hour branch first and becomes "0.5 h" or "0,5 h".
        val h = minutes / 60; val m = minutes % 60
        if (m == 0) return "$h h"
        // Decimal separator follows the language: "2.5 h" for English, "2,5 h" otherwise.
        if (m == 30) return "$h${if (language == "en") "." else ","}5 h"
        // This runs only for remainders other than 0 and 30. Below an hour the result is minutes
        // alone.
        if (h == 0) return "$m min"
        return "$h h " + m.toString().padStart(2, '0')
    }

    /** "2–3 h" across the min/max minutes, equal ends collapsed to a single value. */
    fun durationRange(minMinutes: Int?, maxMinutes: Int?): String? {
        if (minMinutes == null && maxMinutes == null) return null
        // When one end is missing, the other end serves for both. For example, 150 to 150 gives
        // floor 2 and ceil 3, shown as "2–3 h", while 120 to 120 collapses to "2 h".
        val from = maxOf(Math.floorDiv(minMinutes ?: maxMinutes!!, 60), 1)
        // Clamping to `from` keeps the range from running backwards when the max is under an hour
        // and `from` was lifted to 1.
        val to = maxOf(ceilHours(maxMinutes ?: minMinutes!!), from)
        return if (from == to) "$from h" else "$from–$to h"
    }

    /**
     * The "also by <names>" line: up to three meta names, an ellipsis when there are more.
     */
    fun moreMetas(rest: List<TourMeta>, strings: Strings): String {
        // For example, five metas render as "A, B, C…". The full count of 5, not 3, is passed as
        // the first format argument.
        val names = rest.take(3).joinToString(", ") { it.name } + if (rest.size > 3) "…" else ""
        return strings.get(R.string.tourgrp_more_metas, rest.size, names)
    }

    /** Convenience over the pure [priceShown] — for a single [TourItem]'s own price + tiers. */
    fun priceShown(item: TourItem, fromName: String?): PriceShown = priceShown(item.price, fromName, item.groupTiers)

    /** Euro amount in the app language, with non-breaking spaces. */
    fun money(amount: Double, strings: Strings): String = nbsp(Money.eur(amount, strings.language))

    /** Replaces plain spaces with non-breaking ones. */
    fun nbsp(text: String): String = text.replace(' ', '\u00a0')

    /** The group-tier offers line, or null when the tour has fewer than two tiers. */
    fun tiersLine(item: TourItem, strings: Strings): String? {
        // This matches priceShown, where only two or more tiers switch to tier pricing. A single
        // tier gets no offers line.
        if (item.groupTiers.size < 2) return null
        return strings.get(R.string.tours_offers_from) + " " +
            TourTiers.label(item.groupTiers, strings) { money(it, strings) }
    }

    /** The guided tour belonging to the meta with [metaKey], if any. */
    fun guideFor(metaKey: String, guided: List<TourItem>): TourItem? =
        guided.firstOrNull { it.group == metaKey }

    /** Duration · meeting point · minutes from you, skipping the missing parts. */
    fun guidedLine(item: TourItem, strings: Strings): String =
        listOfNotNull(
            item.duration?.let { duration(it, strings.language) },
            item.meetingPoint?.takeIf { it.isNotBlank() }?.let { shortMeeting(it) },
            item.minutesFromYou?.let { strings.get(R.string.nearby_minutes_from_you, it) },
        ).joinToString(" · ")

    /** The meeting point without its parenthesised details. */
    fun shortMeeting(raw: String): String = raw.substringBefore(" (").trim()

    /** Half-day and full-day tours of one meta. */
    data class MetaSections(val half: List<TourItem>, val full: List<TourItem>)

    /**
     * What one meta's driver card renders — the customer's dimensions applied: the theme filter
     * scopes [tours], so count/hours/price-from describe the DISPLAYED set (the pre-rolled meta
     * values only hold for the unfiltered view).
     */
    data class MetaView(
        val meta: TourMeta,
        val tours: List<TourItem>,
        val minMinutes: Int?,
        val maxMinutes: Int?,
        val fromPrice: Double?,
        /**
         * The card's cover. Equals `meta.imageUrl` unless [distinctImages] gave the card a tour
         * image no earlier card shows.
         */
        val imageUrl: String? = meta.imageUrl,
    ) {
        // Under a lens this is the number of matching tours, not the meta's server count.
        // metaCount prefers the larger of the two only in the unfiltered view.
        val count: Int get() = tours.size
    }
}
