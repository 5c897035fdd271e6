/*
 * Turns a live SearchGrouped response, with an optional SearchPayload, into screen decisions:
 * counts feeds chips, shows and the preview helpers pick which rows render, and placeLine builds
 * the text under a row through Strings. Nothing is stored between calls, so the functions can run
 * in any order and give the same result for the same input.
 */
package it.selvitro.customer.features.tours

import it.selvitro.customer.R
import it.selvitro.customer.api.PlaceRef
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.SearchGrouped
import it.selvitro.customer.api.SearchPayload
import it.selvitro.customer.api.SearchPlaced
import it.selvitro.customer.api.TourItem
import it.selvitro.customer.app.Strings

/** Pure, platform-free decisions for the grouped live search screen. */
internal object SearchGroupLogic {

    /** Items shown per group before it is expanded. */
    const val PREVIEW: Int = 3

    /** Driver rows shown before the driver list is expanded. */
    const val DRIVER_PREVIEW: Int = 3

    /** Group counts. [grouped] carries every bucket; [payload] supplies the boat count only when the
     *  grouped boats bucket is empty. */
    fun counts(grouped: SearchGrouped, payload: SearchPayload? = null): Map<SearchGroupFilter, Int> = mapOf(
        SearchGroupFilter.GUIDED to grouped.guided.size,
        SearchGroupFilter.DRIVER to grouped.driver.size,
        SearchGroupFilter.EXPERIENCES to grouped.experiences.size,
        SearchGroupFilter.BOATS to (grouped.boats.size.takeIf { it > 0 } ?: payload?.boats?.size ?: 0),
        SearchGroupFilter.TRANSFER to grouped.transfers.size + grouped.stopovers.size,
        SearchGroupFilter.STAYS to grouped.stays.size,
        SearchGroupFilter.RENTALS to grouped.rentals.size,
        SearchGroupFilter.SERVICES to grouped.services.size,
    )

    /** Chips show only populated groups; [SearchGroupFilter.ALL] is always offered. */
    fun chips(grouped: SearchGrouped, payload: SearchPayload? = null): List<SearchGroupFilter> {
        // Counts are computed once and then looked up per entry; ALL has no key in the map, so
        // only its explicit check keeps it.
        val counts = counts(grouped, payload)
        // Entries keep declaration order, so chips always start with ALL; a group with zero count
        // is dropped, yet TRANSFER adds transfers and stopovers, so 0 transfers and 1 stopover
        // still yield a TRANSFER chip, and empty grouped boats with 4 payload boats yield a BOATS
        // chip.
        return SearchGroupFilter.entries.filter { it == SearchGroupFilter.ALL || (counts[it] ?: 0) > 0 }
    }

    /** Whether a group should render at all under the selected [filter]. */
    fun shows(filter: SearchGroupFilter, group: SearchGroupFilter): Boolean =
        filter == SearchGroupFilter.ALL || filter == group

    /** First [PREVIEW] rows normally, the whole list when [expanded]. */
    fun <T> preview(items: List<T>, expanded: Boolean): List<T> =
        if (expanded) items else items.take(PREVIEW)

    /** Uses [SearchGrouped.place], falling back to [SearchGrouped.from]. */
    fun nearName(grouped: SearchGrouped): String? = grouped.place?.short ?: grouped.from?.short

    /** Rentals only mention [SearchGrouped.place]. */
    fun rentalsNearName(grouped: SearchGrouped): String? = grouped.place?.short

    /** True when only the `others` bucket is populated among stays, rentals, services and others. */
    fun legacyOthers(grouped: SearchGrouped): Boolean =
        grouped.stays.isEmpty() && grouped.rentals.isEmpty() && grouped.services.isEmpty() &&
            grouped.others.isNotEmpty()

    /** The place/distance line under a boat-like row or offering title. */
    fun placeLine(placed: SearchPlaced, boat: Boolean, strings: Strings): String? {
        // With boat true the short name is passed into the departing string; a null place or short
        // name leaves this part null.
        val place = placed.place?.short?.let { if (boat) strings.get(R.string.tourgrp_departing, it) else it }
        // Null minutes add nothing to the line.
        val detour = placed.minutes?.let {
            // Zero minutes use the you-are-here string rather than a zero-minute count; any other
            // value is the argument of the minutes string.
            if (it == 0) strings.get(R.string.boatsnear_you_are_here) else strings.get(R.string.nearby_minutes, it)
        }
        // Both parts present join as "place · detour"; with neither, the empty string becomes null
        // so callers can skip the line.
        return listOfNotNull(place, detour).joinToString(" · ").ifEmpty { null }
    }

    /** True when the live response has anything worth rendering. */
    fun hasResults(grouped: SearchGrouped, payload: SearchPayload): Boolean =
        grouped.guided.isNotEmpty() || grouped.driver.isNotEmpty() ||
            grouped.transfers.isNotEmpty() || grouped.stopovers.isNotEmpty() ||
            grouped.experiences.isNotEmpty() || grouped.others.isNotEmpty() ||
            grouped.elsewhere.isNotEmpty() || grouped.boats.isNotEmpty() ||
            grouped.stays.isNotEmpty() || grouped.rentals.isNotEmpty() || grouped.services.isNotEmpty() ||
            payload.boats.isNotEmpty() || payload.destinations.isNotEmpty()

    /** First [DRIVER_PREVIEW] driver rows normally, the whole list when [expanded]. */
    fun driverPreview(driver: List<TourItem>, expanded: Boolean): List<TourItem> =
        if (expanded) driver else driver.take(DRIVER_PREVIEW)
}
