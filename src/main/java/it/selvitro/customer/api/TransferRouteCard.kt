/*
 * Holds one transfer route for serialized display; id joins both slugs, so each ordered from-to
 * pair gets its own key.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** A transfer route card with its starting price. */
@Serializable
data class TransferRouteCard(
    val fromSlug: String,
    val toSlug: String,
    val fromName: String,
    val toName: String,
    val priceFrom: Double? = null,
    val vehicle: Vehicle? = null,
    @Serializable(with = TolerantUrlSerializer::class)
    val imageUrl: String? = null,
) {
    /**
     * Example: fromSlug "a" and toSlug "b" give "a|b", while the reverse route gives "b|a".
     */
    val id: String get() = "$fromSlug|$toSlug"
}
