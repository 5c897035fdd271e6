/*
 * Builds recovery suggestions from the home payload. Destination names and the normalized query
 * are folded with TextFold and compared by edit distance. Names within a length-dependent
 * threshold come first, ordered by distance and then original position. The remaining destinations
 * fill up to the requested count, and the first transfer's origin is appended. Entries whose
 * folded form repeats are removed, so the list can be shorter than destinations + 1.
 */
package it.selvitro.customer.features.search

import it.selvitro.customer.api.DestinationCard
import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.format.TextFold
import kotlin.math.max
import kotlin.math.min

/**
 * "Did you mean" recovery options for a query: destinations (fuzzy-matched against the query first, then
 * the rest) plus the origin of the first transfer route.
 */
object SearchSuggestions {

    /** Up to [destinations] destination names, the closest matches to [query] first, followed by the first
     *  transfer route's origin; duplicates are dropped. */
    fun names(query: String, home: HomePayload?, destinations: Int = 3): List<String> {
        if (home == null) return emptyList()
        val needle = TextFold.fold(SearchModel.normalized(query))
        // The fuzzy threshold grows with the query length: at least 1, at most 2.
        val maximumDistance = max(1, min(2, needle.length / 3))

        val ranked = home.destinations
            .mapIndexed { index, destination -> Triple(index, destination.name, editDistance(TextFold.fold(destination.name), needle)) }
            .filter { (_, _, distance) -> distance <= maximumDistance }
            .sortedWith(compareBy({ it.third }, { it.first }))
            .map { it.second }
        // Fill the remaining slots with destinations not yet included.
        val fillers = home.destinations.map { it.name }.filter { it !in ranked }
        // The limit applies before the transfer origin is added, so that origin is extra.
        val suggestions = (ranked + fillers).take(destinations).toMutableList()
        home.transfers.firstOrNull()?.fromName?.let { suggestions.add(it) }
        val seen = HashSet<String>()
        // seen.add returns false for a folded form already kept, so only the first spelling
        // survives.
        return suggestions.filter { seen.add(TextFold.fold(it)) }
    }

    /** Levenshtein edit distance — drives the fuzzy match. */
    fun editDistance(a: String, b: String): Int {
        val aa = a; val bb = b
        if (aa.isEmpty()) return bb.length
        if (bb.isEmpty()) return aa.length
        // Keeps only two DP rows; the first row is the cost of building each prefix of b from an
        // empty string.
        var previous = IntArray(bb.length + 1) { it }
        for (i in aa.indices) {
            val current = IntArray(bb.length + 1)
            current[0] = i + 1
            for (j in bb.indices) {
                val substitution = previous[j] + if (aa[i] == bb[j]) 0 else 1
                // Cheapest of deletion, insertion and substitution: "roma" to "rome" costs 1.
                current[j + 1] = min(min(previous[j + 1] + 1, current[j] + 1), substitution)
            }
            previous = current
        }
        return previous[bb.length]
    }
}
