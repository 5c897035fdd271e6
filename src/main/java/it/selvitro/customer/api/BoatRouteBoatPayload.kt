/*
 * Serializable data holder pairing a BoatRoutePage with its BoatRouteBoat in one payload.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class BoatRouteBoatPayload(val page: BoatRoutePage, val boat: BoatRouteBoat)
