/*
 * Describes an operator's offer, whose shared and group forms are each optional, and answers
 * availability, starting price, guest cap and total price for a given ExperienceMode. Every mode
 * other than SHARED reads the group tiers, taking the first tier as cheapest and the last as
 * largest.
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An experience offered by an operator, bookable as shared seats and/or as a group.
 * The group offer is exchanged under the "private" key.
 */
@Serializable
data class ExperienceOffer(
    val id: String,
    val operatorName: String = "",
    val avatarUrl: String? = null,
    val durationMinutes: Int? = null,
    val shared: Shared? = null,
    @SerialName("private") val group: Group? = null,
) {
    @Serializable
    data class Shared(
        val pricePerPerson: Double,
        val seats: Int,
        val minGuests: Int = 1,
    )

    @Serializable
    data class Group(val tiers: List<ProductDetail.GroupTier> = emptyList())

    fun offers(mode: ExperienceMode): Boolean = when (mode) {
        ExperienceMode.SHARED -> shared != null
        else -> group?.tiers?.isNotEmpty() == true
    }

    fun fromPrice(mode: ExperienceMode): Double = when (mode) {
        // Positive infinity stands for an absent offer, so it compares above every real price.
        ExperienceMode.SHARED -> shared?.pricePerPerson ?: Double.POSITIVE_INFINITY
        else -> group?.tiers?.firstOrNull()?.price ?: Double.POSITIVE_INFINITY
    }

    fun maxGuests(mode: ExperienceMode): Int = when (mode) {
        // The floor of 1 keeps the cap at least one guest even when seats is zero.
        ExperienceMode.SHARED -> maxOf(1, shared?.seats ?: 1)
        else -> maxOf(1, group?.tiers?.lastOrNull()?.maxGuests ?: 1)
    }

    /** Shared → per-person price × guests, rounded to cents; group → price of the first tier that fits the guests. */
    fun price(mode: ExperienceMode, guests: Int): Double? = when (mode) {
        // Null means no shared offer; the group branch gives null when guests exceed every tier.
        ExperienceMode.SHARED -> {
            val s = shared ?: return null
            // For example, 19.99 × 3 gives 5997 cents after rounding, so 59.97.
            Math.round(s.pricePerPerson * guests * 100) / 100.0
        }
        else ->
            group?.tiers?.firstOrNull { maxOf(1, guests) <= it.maxGuests }?.price
    }
}
