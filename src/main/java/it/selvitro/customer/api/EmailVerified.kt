package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Result of an email verification. */
@Serializable
data class EmailVerified(
    val target: String,
    val verified: Boolean,
    /** Trips claimable by this email, decoded through [LossyTrips]. */
    @Serializable(with = LossyTrips::class) val claimable: List<TripSummary>,
)
