/*
 * Models one reservation's trip for kotlinx.serialization, nesting transfer, driver and flight
 * data so a whole trip decodes in one pass.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding, or decoding fails; a missing tripType
 * becomes null and missing reviews an empty list.
 */
@Serializable
data class TripDetail(
    val id: String,
    val status: ReservationStatus,
    val autoBooked: Boolean,
    val route: Route,
    val tripType: TripType? = null,
    val cancellationPolicy: String,
    val cancellationDeadline: Instant,
    val pricing: Pricing,
    val createdAt: Instant,
    val pickupFormatted: String,
    val dropoffFormatted: String,
    val pickupPlaceId: String,
    val dropoffPlaceId: String,
    val transfer: Transfer,
    val reviews: List<Review> = emptyList(),
) {
    /**
     * Flight and driver are both required, though their own fields are mostly optional.
     */
    @Serializable
    data class Transfer(
        val flight: Flight,
        val driver: Driver,
    ) {
        /**
         * The avatarUrl field is decoded with TolerantUrlSerializer rather than the plain String
         * serializer.
         */
        @Serializable
        data class Driver(
            val displayName: String,
            val rating: Double? = null,
            val reviewCount: Int? = null,
            @Serializable(with = TolerantUrlSerializer::class)
            val avatarUrl: String? = null,
        )

        /**
         * A missing flight number decodes as null.
         */
        @Serializable
        data class Flight(
            val number: String? = null,
        )
    }
}
