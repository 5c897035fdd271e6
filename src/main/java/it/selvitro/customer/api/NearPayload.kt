/*
 * Holds an optional place; an absent field decodes to null.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class NearPayload(val place: PlaceRef? = null)
