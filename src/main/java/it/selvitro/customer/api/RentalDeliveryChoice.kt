/*
 * Serializable pairing of a delivery mode with a zone id, place, address and price.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class RentalDeliveryChoice(
    val mode: RentalDeliveryMode,
    val zoneId: String,
    val place: String,
    val address: String,
    val price: Double,
)
