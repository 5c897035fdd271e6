/*
 * Serializable zone option holding separate delivery and delivery-return prices; a missing
 * placeSlug decodes as null.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class RentalDeliveryOption(
    val zoneId: String,
    val name: String,
    val placeSlug: String? = null,
    val delivery: Double,
    val deliveryReturn: Double,
)
