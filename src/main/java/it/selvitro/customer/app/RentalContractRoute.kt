package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** A rental contract screen, identified by `ref`. */
@Serializable
data class RentalContractRoute(val ref: String)
