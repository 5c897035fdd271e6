/*
 * Bundles upcoming and past trip lists with their generation time into one serializable payload.
 */
package it.selvitro.customer.api

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A missing emailShared field decodes as false.
 */
@Serializable
data class TripsPayload(
    @Serializable(with = LossyTrips::class) val upcoming: List<TripSummary>,
    @Serializable(with = LossyTrips::class) val past: List<TripSummary>,
    @Serializable(with = InstantSerializer::class) val generatedAt: Instant,
    val emailShared: Boolean = false,
)
