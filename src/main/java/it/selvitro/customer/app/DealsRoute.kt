/*
 * Serializable singleton route key for the deals destination.
 */
package it.selvitro.customer.app

import kotlinx.serialization.Serializable

@Serializable
data object DealsRoute
