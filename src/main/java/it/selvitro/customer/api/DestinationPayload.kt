/*
 * Holds one destination and its product card lanes, decoded with kotlinx.serialization. Each list
 * field is empty when absent, and grouped is null when absent.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class DestinationPayload(
    val destination: Destination,
    @Serializable(with = LossyProductCards::class)
    val stays: List<ProductCard> = emptyList(),
    @Serializable(with = LossyProductCards::class)
    val tours: List<ProductCard> = emptyList(),
    @Serializable(with = LossyProductCards::class)
    val scooters: List<ProductCard> = emptyList(),
    val transfers: List<TransferLocationRef> = emptyList(),
    val transferRoutes: List<TransferRouteCard> = emptyList(),
    @Serializable(with = LossyProductCards::class)
    val boats: List<ProductCard> = emptyList(),
    @Serializable(with = LossyProductCards::class)
    val cars: List<ProductCard> = emptyList(),
    // Decoded leniently; null = field absent in the payload.
    @Serializable(with = LenientSearchGrouped::class)
    val grouped: SearchGrouped? = null,
) {
    /**
     * slug, name and country have no defaults, so a destination missing any of them fails to
     * decode.
     */
    @Serializable
    data class Destination(
        val slug: String,
        val name: String,
        @Serializable(with = TolerantUrlSerializer::class)
        val imageUrl: String? = null,
        val country: String,
        val description: String = "",
    )

    // Combined boats + tours lane, deduplicated by kind and id.
    val toursAndBoats: List<ProductCard> get() {
        /**
         * A new set is built on every read, so the merge is recomputed each time and nothing is
         * cached.
         */
        val seen = HashSet<String>()
        /**
         * Boats come first, and add returns false for a key already seen, so a boat and a tour
         * with the same kind and id yield only the boat card.
         */
        return (boats + tours).filter { seen.add("${it.kind.wire}|${it.id}") }
    }
}
