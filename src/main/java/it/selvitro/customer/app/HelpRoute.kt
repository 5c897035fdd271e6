package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** Navigation destination for the Help & support screen. */
@Serializable
data object HelpRoute
