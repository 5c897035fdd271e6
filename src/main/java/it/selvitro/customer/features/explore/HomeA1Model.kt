/*
 * Derives what the explore home tiles show from a trip and the home feed, with no side effects.
 * `route` parses a transfer trip's title into a departure and an arrival. `photo` builds on
 * `route` and `isAirport` to choose an image, using `placePhoto` to search the feed. `bannerRoute`
 * picks a priced transfer on its own. Every function accepts a null feed and treats it as empty.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.api.DestinationCard
import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.api.TransferRouteCard
import it.selvitro.customer.api.TripSummary

/**
 * The home's pure data logic: how a trip's route reads, where a tile's photo comes from, and which transfer the
 * route banner shows. No Android, no IO.
 */
object HomeA1Model {

    /**
     * The route banner's transfer: the seeded Naples-Airport -> Sorrento route when the home feed's `transfers`
     * carries one with a price, else the first priced transfer; null while the feed has none priced.
     */
    fun bannerRoute(home: HomePayload?): TransferRouteCard? {
        // Filtering first keeps both the preferred pick and the fallback priced. A null feed gives
        // an empty list, so the result is null.
        val routes = home?.transfers.orEmpty().filter { it.priceFrom != null }
        return routes.firstOrNull { it.fromSlug == "naples-airport" && it.toSlug == "sorrento" }
            ?: routes.firstOrNull()
    }

    /**
     * The trip's `"From → To"` route, or null when the trip is not a transfer or has no clean `From → To` title.
     */
    fun route(trip: TripSummary): Pair<String, String>? {
        if (trip.vertical != TripSummary.Vertical.TRANSFER) return null
        val title = trip.title ?: return null
        // The separator needs a space on each side. "Naples Airport → Sorrento" gives two parts.
        // "A → B → C" gives three parts, so the result is null. "A→B" does not split, so it is
        // also null.
        val parts = title.split(" → ").map { it.trim() }
        return if (parts.size == 2 && parts.all { it.isNotEmpty() }) parts[0] to parts[1] else null
    }

    /** Whether a transfer endpoint's name names an airport. */
    fun isAirport(name: String): Boolean =
        airportWords.any { name.contains(it, ignoreCase = true) }

    /**
     * Matching is by case-insensitive substring, so "Aeroporto di Napoli" counts as an airport.
     */
    private val airportWords = listOf("airport", "aeroporto", "flughafen", "aéroport", "aeroport", "aeropuerto")

    /**
     * The tile's photo. A trip without a route uses its own `imageUrl`. For a route ending at an airport, the
     * departure place's photo comes first; otherwise the trip's own `imageUrl`, then a photo of the arrival place
     * (from a [DestinationCard] or [TransferRouteCard]).
     */
    fun photo(trip: TripSummary, home: HomePayload?): String? {
        // A trip without a route returns its own `imageUrl` without searching the feed.
        val (departure, arrival) = route(trip) ?: return trip.imageUrl
        if (isAirport(arrival)) placePhoto(departure, home)?.let { return it }
        return trip.imageUrl ?: placePhoto(arrival, home)
    }

    /**
     * Names must match exactly, ignoring case, and only transfer arrival names are checked.
     * Destinations win over transfers. Entries with no image are skipped, so a later entry can
     * still match.
     */
    private fun placePhoto(name: String, home: HomePayload?): String? =
        home?.destinations.orEmpty().firstOrNull { it.name.equals(name, true) && it.imageUrl != null }?.imageUrl
            ?: home?.transfers.orEmpty().firstOrNull { it.toName.equals(name, true) && it.imageUrl != null }?.imageUrl
}
