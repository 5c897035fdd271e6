package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** The Trips tab ("I miei viaggi"). */
@Serializable data object TripsRoute
