package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Card di prodotto eterogenea: stessa shape per tutti i tipi di prodotto.
 */
@Serializable
data class ProductCard(
    @SerialName("type") val kind: ProductKind,
    val id: String,
    val slug: String,
    val title: String,
    val subtitle: String? = null,
    @Serializable(with = TolerantUrlSerializer::class) val imageUrl: String? = null,
    val priceFrom: Double? = null,
    val priceUnit: PriceUnit,
    val rating: Double? = null,
    val reviewCount: Int? = null,
    val locationSlug: String? = null,
    val routesCount: Int? = null,
    val operatorName: String? = null,
    val maxGuests: Int? = null,
    val vehicleKind: String? = null
) {
    /**
     * Le `SCOOTER` con `vehicleKind="car"` sono in realtà auto.
     */
    val isCar: Boolean
        get() = kind == ProductKind.SCOOTER && vehicleKind == "car"
}
