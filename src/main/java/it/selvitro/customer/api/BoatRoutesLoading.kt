/*
 * Loads boat routes at three depths: every route from a departure, one departure-destination page,
 * and one boat on that route.
 */
package it.selvitro.customer.api

interface BoatRoutesLoading {
    suspend fun boatRoutes(departure: String): List<BoatRouteSummary>

    suspend fun boatRoute(departure: String, destination: String): BoatRoutePage

    suspend fun boatRouteBoat(departure: String, destination: String, boat: String): BoatRouteBoatPayload
}
