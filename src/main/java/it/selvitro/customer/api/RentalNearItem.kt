/*
 * Describes one nearby rental as a serializable record built around a product card.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Every field except card has a default, so decoded input may leave it out.
 */
@Serializable
data class RentalNearItem(
    val card: ProductCard,
    val place: RentalPlace? = null,
    // Entries the rental serves, decoded leniently.
    @Serializable(with = LossyStrings::class) val serves: List<String> = emptyList(),
    @Serializable(with = LenientNullableIntSerializer::class) val minutes: Int? = null,
    val group: String? = null,
    val ferry: Boolean = false,
)
