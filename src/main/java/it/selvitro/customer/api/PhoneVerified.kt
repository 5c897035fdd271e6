package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Result of a phone verification: the traveler's profile plus the trips
 * they can claim.
 */
@Serializable
data class PhoneVerified(
    val profile: TravelerProfile,
    @Serializable(with = LossyTrips::class)
    val claimable: List<TripSummary>,
)
