/*
 * Serializable departure and destination pair, with no boat.
 */
package it.selvitro.customer.app

import kotlinx.serialization.Serializable

@Serializable
data class BoatRouteRoute(val departure: String, val destination: String)
