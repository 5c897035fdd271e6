package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** Navigation route to a destination, identified by its slug. */
@Serializable
data class DestinationRoute(val slug: String)
