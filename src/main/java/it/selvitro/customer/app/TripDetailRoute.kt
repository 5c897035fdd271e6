package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/**
 * The trip the traveller tapped. Carries only the ref + leg across the nav back stack.
 */
@Serializable data class TripDetailRoute(val ref: String, val leg: String? = null)
