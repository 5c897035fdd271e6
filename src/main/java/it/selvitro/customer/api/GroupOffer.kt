/*
 * Holds a group offer as a kotlinx-serializable value: its id and state, an optional total, and
 * any number of legs with route and trip details.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class GroupOffer(
    val groupId: String,
    val state: String,
    val legs: List<Leg> = emptyList(),
    val total: Double? = null,
) {
    /**
     * Every leg field has a default, so a leg decodes even with no fields present; names then
     * become empty strings.
     */
    @Serializable
    data class Leg(
        val fromName: String = "",
        val toName: String = "",
        val pickupAt: String? = null,
        val pax: Int? = null,
        val vehicle: String? = null,
        val total: Double? = null,
    )
}
