/*
 * Serializable result holding the claimed strings and trip summaries, with trips handled by
 * LossyTrips.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class ClaimResult(
    val claimed: List<String>,
    @Serializable(LossyTrips::class) val trips: List<TripSummary>,
)
