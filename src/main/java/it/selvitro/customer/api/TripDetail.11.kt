/*
 * Serializable trip-detail model that pairs an operator with a chat.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Both properties have no default, so decoding requires each of them.
 */
@Serializable
data class TripDetail(
    val operator: TripOperator,
    val chat: Chat,
) {
    /**
     * Only name is required when decoding; a missing chat becomes true and other missing fields
     * become null.
     */
    @Serializable
    data class TripOperator(
        val id: String? = null,
        val name: String,
        val initials: String? = null,
        val rating: Double? = null,
        val reviewCount: Int? = null,
        val chat: Boolean = true,
        val nautical: Boolean? = null,
        val profileSlug: String? = null,
    )

    @Serializable
    data class VoucherState(val state: String? = null)
}
