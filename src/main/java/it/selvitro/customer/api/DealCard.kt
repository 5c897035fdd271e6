package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * A deal as exposed to the catalogue; `productType`/`productId` point to the
 * deal-eligible product.
 *
 * [productSlug], [imageUrl] and [seatsLeft] are optional on the wire and default
 * to `null`. [imageUrl] is read via [TolerantUrlSerializer]; [slotAt] and [endsAt]
 * are read via [InstantSerializer].
 */
@Serializable
data class DealCard(
    val id: String,
    val productType: ProductKind,
    val productId: String,
    val productSlug: String? = null,
    val title: String,
    @Serializable(with = TolerantUrlSerializer::class)
    val imageUrl: String? = null,
    @Serializable(with = InstantSerializer::class)
    val slotAt: java.time.Instant,
    val originalPrice: Double,
    val dealPrice: Double,
    val discountPercent: Int,
    @Serializable(with = InstantSerializer::class)
    val endsAt: java.time.Instant,
    val seatsLeft: Int? = null,
    val status: DealStatus,
)
