package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Result of accepting a group-offer request. Only [outcome] is always present;
 * [paymentGroupId], [requestId] and [newTotal] are optional.
 */
@Serializable
data class GroupOfferAccept(
    val outcome: String,
    val paymentGroupId: String? = null,
    val requestId: String? = null,
    val newTotal: Double? = null,
)
