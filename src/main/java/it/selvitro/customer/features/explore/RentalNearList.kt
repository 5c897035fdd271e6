/*
 * Turns a rental payload and the active chip filter into ordered sections for display, and also
 * supplies chip toggling and per-item label helpers. sections first passes the filter through
 * effective, so a place chip whose slug has left payload.places falls back to Near before any
 * branching. Price, Place or Near then decides how the items are split. The Place branch matches
 * on each item's serves list, while byPlace, used by Near when no near context exists, groups on
 * each item's own place. Nothing is stored between calls: every result depends only on the
 * arguments.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.api.RentalNearItem
import it.selvitro.customer.api.RentalPlace
import it.selvitro.customer.api.RentalsNearPayload

/**
 * Pure builder for the unified "AGGIUNGI AL TUO VIAGGIO" rental list.
 *
 * Mutually-exclusive single-value filter (one chip active at a time):
 *   - [RentalFilter.Near]  → the near/far groups when the backend resolved a near
 *     context, else one section per serving place.
 *   - [RentalFilter.Place] → only providers serving that place.
 *   - [RentalFilter.Price] → ONE flat list sorted cheapest first (no per-place
 *     split).
 *
 * The backend already buckets items into fixed groups (`group`), so we surface
 * that as the [Kind] label here.
 */
object RentalNearList {
    /**
     * ALL labels both the flat price list and the trailing block of place-less items; HERE, NEARBY
     * and FAR mirror the server's group strings.
     */
    enum class Kind { HERE, NEARBY, FAR, PLACE, ALL }

    data class Section(
        val kind: Kind,
        /** Place name for [Kind.PLACE] and [Kind.HERE]; null otherwise. */
        val placeName: String?,
        val items: List<RentalNearItem>,
    )

    /**
     * The rendered filter. Place-scoped is derived per payload: if the pressed
     * place is no longer in the payload's `places`, degrade to [RentalFilter.Near]
     * so the result and the recovery chip can't disagree.
     */
    fun effective(filter: RentalFilter, payload: RentalsNearPayload): RentalFilter {
        /**
         * Only place chips can go stale against a payload; Near and Price pass through unchanged.
         */
        if (filter !is RentalFilter.Place) return filter
        return if (payload.places.any { it.slug == filter.slug }) filter else RentalFilter.Near
    }

    /** Pressing the active chip un-sets it (back to [RentalFilter.Near]); any
     *  other chip becomes active. Mutually exclusive. */
    fun toggle(current: RentalFilter, tapped: RentalFilter): RentalFilter =
        if (current == tapped) RentalFilter.Near else tapped

    /**
     * Pure: raw payload + filter → the sections to render. Price = one flat
     * by-price-asc section. Place = one section for that place.
     * Near = the three server near groups when a near context is present, else
     * one section per serving place.
     * Empty payload → no sections (the module hides the whole block).
     */
    fun sections(payload: RentalsNearPayload, filter: RentalFilter): List<Section> {
        val items = payload.items
        // Checked before the filter is resolved, so an empty payload yields no sections whichever
        // chip is pressed.
        if (items.isEmpty()) return emptyList()
        val effectiveFilter = effective(filter, payload)
        return when (effectiveFilter) {
            RentalFilter.Price -> listOf(Section(Kind.ALL, null, byPrice(items)))
            is RentalFilter.Place -> {
                // first cannot throw here, because effective has already confirmed that a place
                // with this slug exists in payload.places.
                val place = payload.places.first { it.slug == effectiveFilter.slug }
                // Matching uses serves rather than the item's own place, so one item can appear
                // under several place chips.
                val inPlace = items.filter { effectiveFilter.slug in it.serves }
                // When no item serves the place, the result is an empty list rather than a section
                // with no items.
                listOfNotNull(inPlace.takeIf { it.isNotEmpty() }?.let { Section(Kind.PLACE, place.name, it) })
            }
            // With a near context, any group other than "here" or "nearby", including unexpected
            // strings, lands in FAR, so no item is lost. Sections come out in HERE, NEARBY, FAR
            // order, and empty ones are left out.
            RentalFilter.Near -> {
                // The elvis return exits sections directly with byPlace's result and skips the
                // group split below.
                val near = payload.near
                    // No near context: group the list per place instead of one
                    // mixed stack, sorted by count desc, with a trailing block of
                    // place-less items if any.
                    ?: return byPlace(items)
                // Server already buckets near/far; just segment.
                listOfNotNull(
                    items.filter { it.group == "here" }
                        .takeIf { it.isNotEmpty() }
                        ?.let { Section(Kind.HERE, near.name, it) },
                    items.filter { it.group == "nearby" }
                        .takeIf { it.isNotEmpty() }
                        ?.let { Section(Kind.NEARBY, null, it) },
                    items.filter { it.group != "here" && it.group != "nearby" }
                        .takeIf { it.isNotEmpty() }
                        ?.let { Section(Kind.FAR, null, it) },
                )
            }
        }
    }

    /** One section per serving place, the most-served first (ties by name); items
     *  with no resolved place collapse into a trailing ALL block so nothing is
     *  silently dropped. */
    fun byPlace(items: List<RentalNearItem>): List<Section> {
        // groupBy keeps first-seen order. The sort then ranks groups by size and breaks ties by
        // place name, so sizes A=3, B=3, C=1 give A, B, C. The !! calls below rely on this null
        // filter.
        val perPlace = items.filter { it.place != null }
            .groupBy { it.place!!.slug }
            .values
            .sortedWith(compareByDescending<List<RentalNearItem>> { it.size }.thenBy { it.first().place!!.name })
            .map { Section(Kind.PLACE, it.first().place!!.name, it) }
        val orphans = items.filter { it.place == null }
        // Orphans go last so the place ranking stays intact, and no ALL section is added when
        // every item has a place.
        return if (orphans.isEmpty()) perPlace else perPlace + Section(Kind.ALL, null, orphans)
    }

    /**
     * Items without priceFrom sort after all priced ones. The sort is stable, so equal prices keep
     * payload order; prices 20, null, 10 give 10, 20, null.
     */
    fun byPrice(items: List<RentalNearItem>): List<RentalNearItem> =
        items.sortedWith(compareBy(nullsLast(naturalOrder())) { it.card.priceFrom })

    /** Walking minutes to show: only against a resolved near context, and only
     *  when positive. */
    fun minutesLabel(item: RentalNearItem, hasNear: Boolean): Int? =
        item.minutes?.takeIf { hasNear && it > 0 }

    /** Ferry tag — only against a resolved near context. */
    fun ferryLabel(item: RentalNearItem, hasNear: Boolean): Boolean = hasNear && item.ferry
}
