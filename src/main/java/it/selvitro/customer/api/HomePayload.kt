/*
 * Describes the home screen response as decoded by kotlinx.serialization: lists of destination,
 * product, transfer-route and deal cards plus the time it was generated. The product and deal
 * lists are decoded by the custom LossyProductCards and LossyDealCards serializers, and
 * generatedAt is decoded by InstantSerializer.
 */
package it.selvitro.customer.api

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Every list has a default, so a response that leaves out a section still decodes, with that
 * section as an empty list.
 */
@Serializable
data class HomePayload(
    val destinations: List<DestinationCard> = emptyList(),
    /** Product card sections are decoded with [LossyProductCards]. */
    @Serializable(with = LossyProductCards::class)
    val popular: List<ProductCard> = emptyList(),
    @Serializable(with = LossyProductCards::class)
    val featuredStays: List<ProductCard> = emptyList(),
    val transfers: List<TransferRouteCard> = emptyList(),
    /** Deals are decoded with [LossyDealCards]. */
    @Serializable(with = LossyDealCards::class)
    val deals: List<DealCard> = emptyList(),
    /** Required field; the only one without a default. */
    @Serializable(with = InstantSerializer::class)
    val generatedAt: Instant,
    @Serializable(with = LossyProductCards::class)
    val boats: List<ProductCard> = emptyList(),
    @Serializable(with = LossyProductCards::class)
    val scooters: List<ProductCard> = emptyList(),
    @Serializable(with = LossyProductCards::class)
    val cars: List<ProductCard> = emptyList(),
    @Serializable(with = LossyProductCards::class)
    val services: List<ProductCard> = emptyList(),
)
