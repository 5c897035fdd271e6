/*
 * Models the service card a trip detail can show. Driver covers a known driver, Company covers an
 * operator whose driver is not yet known, and Assigning covers the state before either exists.
 * Because the interface is sealed, a when over it can be exhaustive.
 */
package it.selvitro.customer.features.tripdetail

import it.selvitro.customer.api.TripDetail

/** The service card content for the current state. */
sealed interface ServiceCard {
    data class Driver(
        val driver: TripDetail.Transfer.Driver,
        val vehicleLine: String?,
        val operator: TripDetail.TripOperator?,
        val canChat: Boolean
    ) : ServiceCard

    /**
     * boat and crew default to null, so company cards without them carry neither line.
     */
    data class Company(
        val operator: TripDetail.TripOperator,
        val initials: String,
        val driverSoon: Boolean,
        val canChat: Boolean,
        val boat: BoatLine? = null,
        val crew: CrewLine? = null
    ) : ServiceCard

    data object Assigning : ServiceCard
}
