/*
 * Holds one bookable experience as a serializable record, with defaults for every field but the
 * card and custom serializers on several numeric and list fields; two helpers derive a driver flag
 * and an optional duration.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * A bookable experience: a tour, an activity or a driver.
 * [durationMinutes] 0 = unspecified.
 */
@Serializable
data class TourItem(
    val card: ProductCard,
    val kind: String = "activity", // "driver" marks a driver, see [isDriver]
    @Serializable(with = LenientIntSerializer::class)
    val durationMinutes: Int = 0,
    val halfDay: Boolean = false,
    val meetingPoint: String? = null,
    @Serializable(with = LenientNullableIntSerializer::class)
    val minutesFromYou: Int? = null,
    val group: String? = null,
    val price: TourPrice = TourPrice(),
    @Serializable(with = LenientNullableIntSerializer::class)
    val operators: Int? = null,
    @Serializable(with = LossyGroupTiers::class)
    val groupTiers: List<ProductDetail.GroupTier> = emptyList(),
    @Serializable(with = LossyStrings::class)
    val themes: List<String> = emptyList(),
) {
    /**
     * Exact, case-sensitive match, so the default "activity" or "Driver" gives false.
     */
    fun isDriver(): Boolean = kind == "driver"
    /**
     * Maps any non-positive minutes to null, so 90 stays 90 but 0 or -5 become null.
     */
    val duration: Int? get() = if (durationMinutes > 0) durationMinutes else null
}
