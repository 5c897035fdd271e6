package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Defaults keep absent keys lossless. */
@Serializable
data class LocationsPayload(val locations: List<TransferLocation> = emptyList(), val places: List<TransferLocation>? = null)
