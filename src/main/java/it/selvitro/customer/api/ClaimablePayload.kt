/*
 * Serializable payload that pairs trip summaries, handled by LossyTrips, with contact details.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class ClaimablePayload(
    @Serializable(LossyTrips::class) val trips: List<TripSummary>,
    val contacts: Contacts,
) {
    @Serializable
    data class Contacts(
        val emails: List<String>,
        val phone: String? = null,
    )
}
