/*
 * Decodes the boats response; boats and ports use custom serializers, while departures use the
 * generated default.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * The boat catalog plus a per-slug departure count. `ports` may be null when
 * the payload omits it.
 */
@Serializable
data class BoatsPayload(
    @Serializable(with = LossyProductCards::class) val boats: List<ProductCard>,
    val departures: List<Departure>,
    @Serializable(with = LenientNearPorts::class) val ports: List<NearPort>? = null,
) {
    /**
     * Both fields are required when decoding, since neither has a default.
     */
    @Serializable
    data class Departure(val slug: String, val count: Int)
}
