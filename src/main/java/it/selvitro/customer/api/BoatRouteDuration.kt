/*
 * Serializable duration entry with key, label, numeric price, and price and product identifiers.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class BoatRouteDuration(val key: String, val label: String, val price: Double, val priceId: String, val productId: String)
