/*
 * Nests each offer's days map inside the offers map, so all availability decodes as one
 * serializable value.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Availability per experience offer, keyed by offer id. Missing maps default to empty.
 */
@Serializable
data class ExperienceAvailability(
    val offers: Map<String, Offer> = emptyMap(),
) {
    @Serializable data class Offer(val days: Map<String, ExperienceDay> = emptyMap())
}
