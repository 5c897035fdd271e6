/*
 * Holds a decoded search response with destination, location and product lists plus optional
 * grouped results, and derives a merged, duplicate-free card list and an emptiness check.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Corpo dei risultati di `search`.
 *
 * [products] e [boats] sono decodificati via [LossyProductCards].
 */
@Serializable
public data class SearchPayload(
    public val query: String,
    public val destinations: List<DestinationCard> = emptyList(),
    public val locations: List<TransferLocationRef> = emptyList(),
    @Serializable(with = LossyProductCards::class) public val products: List<ProductCard> = emptyList(),
    @Serializable(with = LossyProductCards::class) public val boats: List<ProductCard> = emptyList(),
    /**
     * Risultati raggruppati, decodificati via [LenientSearchGrouped]; `null` se assenti.
     */
    @Serializable(with = LenientSearchGrouped::class) public val grouped: SearchGrouped? = null,
) {
    /**
     * La lista unica: `products` + `boats`, de-dup per `kind.wire|id`.
     */
    public val cards: List<ProductCard>
        get() {
            // Keys combine kind and id, so a product and a boat with the same id both survive; the
            // set is rebuilt on every access.
            val seen = mutableSetOf<String>()
            // add returns false for a repeated key, so the first occurrence wins and products come
            // before boats.
            return (products + boats).filter { seen.add("${it.kind.wire}|${it.id}") }
        }

    /**
     * grouped is not checked, so a payload that has only grouped results still counts as empty.
     */
    public val isEmpty: Boolean get() = destinations.isEmpty() && locations.isEmpty() && cards.isEmpty()
}
