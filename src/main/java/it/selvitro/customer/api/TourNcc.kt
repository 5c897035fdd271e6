/*
 * Models a tour's NCC offers as decoded by kotlinx.serialization: the tour holds departures, each
 * departure holds operators, and each operator offers vehicles and extras, with vehicles able to
 * carry their own extras. The lossy serializers named in the annotations drop malformed operators,
 * vehicles and extras. Callers choose a departure by slug, then a vehicle by passenger count
 * through vehicleFor, then price extras with total.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * NCC offers for a tour: one component holding every departure of the tour,
 * each with its operators, vehicles and extras.
 */
@Serializable
data class TourNcc(
    val initialDeparture: String? = null,
    val departures: List<Departure> = emptyList(),
) {
    /** The requested departure, falling back to the first one. */
    fun departure(slug: String?): Departure? =
        departures.find { it.slug == slug } ?: departures.firstOrNull()

    /**
     * Uses initialDeparture as the slug, so a null or unmatched value falls back to the first
     * departure. The result is null only when departures is empty.
     */
    val firstDeparture: Departure? get() = departure(initialDeparture)

    @Serializable
    data class Departure(
        val slug: String,
        val label: String,                                   // "Venerdì 6 giugno"
        val fromPrice: Double,
        @Serializable(with = LossyNccOperators::class)       // skip malformed operator
        val operators: List<Operator> = emptyList(),
    )

    @Serializable
    data class Operator(
        val providerId: String,
        val providerName: String,
        val durationHours: String? = null,                   // "3-4 ore"
        val returnLabel: String? = null,                     // "Ritorno stesso bus"
        val payFrom: String? = null,
        @Serializable(with = LossyNccExtras::class)          // drop malformed extras only
        val extras: List<Extra> = emptyList(),
        @Serializable(with = LossyNccVehicles::class)        // drop malformed vehicles only
        val vehicles: List<Vehicle> = emptyList(),
        val ratingAvg: Double? = null,
        val ratingCount: Int = 0,
    ) {
        /** Rating shown on the review badge, or null when there are no reviews. */
        val shownRating: Double?
            get() = ratingAvg?.takeIf { ratingCount > 0 }

        // Re-sorts on every access. sortedBy is stable, so among vehicles with equal seats the
        // first listed wins in vehicleFor. For example, with seats 8, 4 and 50 and 5 passengers,
        // the 8-seat vehicle is chosen.
        val sortedVehicles: List<Vehicle>
            get() = vehicles.sortedBy { it.seats }

        /** Smallest vehicle that seats all passengers, or null if none does. */
        fun vehicleFor(passengers: Int): Vehicle? =
            sortedVehicles.firstOrNull { it.seats >= passengers }

        // Yields 1 rather than 0 when the operator has no vehicles.
        val maxSeats: Int get() = vehicles.maxOfOrNull { it.seats } ?: 1
    }

    @Serializable
    data class Vehicle(
        val offerId: String,
        val vehicle: String,            // "sedan" | "minibus" | "bus"
        val seats: Int,
        val price: Double,
        @Serializable(with = LenientDoubleSerializer::class)
        val payNowUnit: Double? = null,
        @Serializable(with = LossyNccExtras::class)          // drop malformed extras only
        val extras: List<Extra> = emptyList(),
    ) {
        /**
         * Exact, case-sensitive comparison with the vehicle string.
         */
        val isSedan: Boolean get() = vehicle == "sedan"
    }

    @Serializable
    data class Extra(
        val id: String,
        val name: String,
        val description: String? = null,
        val price: Double,
        val unit: String = "group",     // "person" | "group"
        val replacesId: String? = null, // extras sharing the same key are alternatives
    ) {
        /** Identity for one-of logic: replacesId when set, else id. */
        val key: String get() = replacesId ?: id
        /**
         * Any unit other than "person", including unknown values, is priced per group.
         */
        val perPerson: Boolean get() = unit == "person"
        /**
         * Per-person extras are multiplied by passengers, but never by less than 1, and the result
         * is rounded to cents. For example, 12.5 for 3 passengers gives 37.5, and 0 passengers
         * bills one person.
         */
        fun total(passengers: Int): Double =
            Math.round(price * (if (perPerson) maxOf(1, passengers) else 1) * 100.0) / 100.0
    }
}
