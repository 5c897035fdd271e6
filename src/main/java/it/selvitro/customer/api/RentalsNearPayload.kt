/*
 * Holds the decoded availability response around a destination: the queried place, other places
 * with availability, and the nearby items.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still decodes.
 */
@Serializable
data class RentalsNearPayload(
    /** Echo della destinazione interrogata; nullable per tolleranza al decode. */
    val near: RentalPlace? = null,
    /** Altre destinazioni con disponibilità. */
    @Serializable(with = LossyRentalPlaces::class) val places: List<RentalPlace> = emptyList(),
    @Serializable(with = LossyRentalNearItems::class) val items: List<RentalNearItem> = emptyList(),
)
