/*
 * Serializable trip route that also names the boat.
 */
package it.selvitro.customer.app

import kotlinx.serialization.Serializable

@Serializable
data class BoatRouteBoatRoute(val departure: String, val destination: String, val boat: String)
