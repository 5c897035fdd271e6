/*
 * Turns a trip's vertical into an icon symbol and a localised label, each through an exhaustive
 * when. The overloads that take a whole TripSummary check isCarRental first. A rental shows the
 * car-rental symbol but the car label; any other trip falls through to the vertical mappings.
 */
package it.selvitro.customer.features.auth

import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings

/**
 * Mapping dominio `Vertical` → simbolo Material Icon + label
 * localizzata.
 */
object TripVerticals {
    /**
     * Every vertical maps to a symbol here, and CAR_RENTAL is never returned; only the trip
     * overload yields it.
     */
    fun symbol(vertical: TripSummary.Vertical): TripSymbol = when (vertical) {
        TripSummary.Vertical.TRANSFER -> TripSymbol.CAR
        TripSummary.Vertical.TOUR -> TripSymbol.FERRY
        TripSummary.Vertical.BOAT -> TripSymbol.SAILBOAT
        TripSummary.Vertical.STAY -> TripSymbol.HOUSE
        TripSummary.Vertical.SCOOTER -> TripSymbol.SCOOTER
    }

    /**
     * Overload che onora [TripSummary.isCarRental]: con flag attivo
     * restituisce [TripSymbol.CAR_RENTAL], altrimenti il simbolo del verticale.
     */
    fun symbol(trip: TripSummary): TripSymbol =
        if (trip.isCarRental) TripSymbol.CAR_RENTAL else symbol(trip.vertical)

    /**
     * Etichette tradotte; un car-rental usa l'etichetta dell'auto.
     */
    fun label(trip: TripSummary, s: Strings): String =
        if (trip.isCarRental) s.get(R.string.trips_vertical_car) else label(trip.vertical, s)

    /**
     * The when picks a string resource id, and the given Strings then turns that id into text.
     */
    fun label(vertical: TripSummary.Vertical, s: Strings): String = s.get(
        when (vertical) {
            TripSummary.Vertical.TRANSFER -> R.string.trips_vertical_transfer
            TripSummary.Vertical.TOUR -> R.string.trips_vertical_tour
            TripSummary.Vertical.BOAT -> R.string.trips_vertical_boat
            TripSummary.Vertical.STAY -> R.string.trips_vertical_stay
            TripSummary.Vertical.SCOOTER -> R.string.trips_vertical_scooter
        },
    )
}
