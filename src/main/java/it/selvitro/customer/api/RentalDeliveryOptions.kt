/*
 * Serializable wrapper for delivery options; a missing list decodes as empty.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class RentalDeliveryOptions(val options: List<RentalDeliveryOption> = emptyList())
