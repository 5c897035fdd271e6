/*
 * Resolves place choices against the TransferLocation catalogue without any I/O. mainPlaces maps
 * the curated slug groups to catalogue entries. rows handles search: a blank query gets
 * mainPlaces, and anything else is scored by rank. staySuggestion matches the free-text places of
 * upcoming trips to catalogue names. Both sides of every text comparison are folded through
 * TextFold first.
 */
package it.selvitro.customer.features.nearby

import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.format.TextFold

/**
 * Place-choice helpers for the Nearby feature: the curated main-places list
 * (resolved against the catalogue) and the "you're staying near…"
 * suggestion, ranked from your upcoming trips by where they're based.
 *
 * Pure string work; every comparison goes through TextFold.
 */
object NearbyLogic {

    /** Curated main places; each group lists alternative slugs and the
     *  first slug the catalogue actually has wins at runtime. */
    val MAIN: List<List<String>> = listOf(
        listOf("sorrento"),
        listOf("positano"),
        listOf("amalfi"),
        listOf("naples-city-center", "napoli", "naples"),
        listOf("castellammare", "castellammare-di-stabia"),
        listOf("vico-equense"),
        listOf("salerno"),
        listOf("roma-centro", "rome", "roma"),
    )

    /** Resolve [MAIN] against the live catalogue, in order; any group the
     *  catalogue doesn't carry is simply absent. */
    fun mainPlaces(all: List<TransferLocation>): List<TransferLocation> {
        val bySlug = all.associateBy { it.slug }
        // If the catalogue has "napoli" but not "naples-city-center", that group yields the napoli
        // entry. A group with no matching slug drops out, and the rest keep MAIN order.
        return MAIN.mapNotNull { group -> group.firstNotNullOfOrNull { bySlug[it] } }
    }

    /** Destination search. Empty query shows the curated set. Ranking is
     *  one pass: prefix (0) beats substring (1) beats alias/region (2). */
    fun rows(all: List<TransferLocation>, query: String): List<TransferLocation> {
        if (query.isBlank()) return mainPlaces(all)
        val q = TextFold.fold(query.trim())
        // sortedBy is stable, so entries with equal rank keep catalogue order. Locations whose
        // rank is null are dropped.
        return all.mapNotNull { l -> rank(q, l)?.let { l to it } }.sortedBy { it.second }.map { it.first }
    }

    /** Prefix → substring → alias/region; null = no match. */
    private fun rank(q: String, l: TransferLocation): Int? {
        val name = TextFold.fold(l.name)
        if (name.startsWith(q)) return 0
        if (name.contains(q)) return 1
        if (l.aliases.any { TextFold.fold(it).contains(q) }) return 2
        if (TextFold.fold(l.region.orEmpty()).contains(q)) return 2
        return null
    }

    /**
     * Spot you're staying at, ranked from your upcoming trips: only
     * destinations the catalogue can resolve (place names are free text;
     * fold-compare needs 3+ letters to avoid substring noise), exact fold
     * equality beats containment, longest name wins.
     */
    fun staySuggestion(
        trips: List<TripSummary>,
        all: List<TransferLocation>,
    ): Pair<String, TransferLocation>? {
        val candidates = all
            .map { TextFold.fold(it.name) to it }
            .filter { it.first.length >= 3 }
        // Trips are scanned in the given order and the first trip with any match returns. An
        // earlier trip therefore wins over a better match in a later one.
        for (t in trips.filterNot(TripSummary::isPast)) {
            val place = t.place?.takeIf(String::isNotBlank) ?: continue
            val p = TextFold.fold(place)
            candidates.firstOrNull { it.first == p }
                ?.let { return place to it.second }
            // Containment runs one way: the trip place must contain the catalogue name. When
            // several candidate names fit inside it, the longest one is picked.
            candidates.filter { p.contains(it.first) }
                .maxByOrNull { it.first.length }
                ?.let { return place to it.second }
        }
        return null
    }
}
