package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** Driver catalog. */
@Serializable data object TransferDriversRoute
