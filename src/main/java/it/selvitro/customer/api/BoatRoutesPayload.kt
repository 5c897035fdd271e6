/*
 * Wraps route summaries for decoding; a missing routes field yields an empty list.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class BoatRoutesPayload(
    @Serializable(with = LossyBoatRouteSummaries::class)
    val routes: List<BoatRouteSummary> = emptyList(),
)
