/*
 * Describes a trip decoded with kotlinx.serialization, with boat and departure-place details
 * nested inside it. Every field is nullable and defaults to null, so a missing key decodes to null
 * rather than failing.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * arriveBy exists both here and on Boat as separate values, and nothing here reconciles them.
 */
@Serializable
data class TripDetail(
        val status: String? = null,
        val arriveBy: String? = null,
        val departureAt: String? = null,
        val partySize: Int? = null,
        val price: Price? = null,
        val boat: Boat? = null,
        val reviewId: Long? = null,
        val id: Long? = null
) {
    @Serializable
    data class Boat(
            val departurePort: String? = null,
            val operatorName: String? = null,
            val arriveBy: String? = null,
            val skipperName: String? = null,
            val boatName: String? = null,
            // Decoded leniently so a malformed photo URL does not fail the whole trip
            @Serializable(with = TolerantUrlSerializer::class)
            val boatPhotoUrl: String? = null,
            val skipper: Crew? = null,
            val shared: Boolean? = null,
            val departurePlace: DeparturePlace? = null
    ) {
        /**
         * lat and lng are separately nullable, so a place may have a name but no usable
         * coordinates.
         */
        @Serializable
        data class DeparturePlace(
                val name: String? = null,
                val lat: Double? = null,
                val lng: Double? = null
        )
    }
}
