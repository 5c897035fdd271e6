package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** The customer's profile screen. */
@Serializable data object ProfileRoute
