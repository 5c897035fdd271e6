/*
 * Serializable reply in which ok defaults to true and both counts default to null.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class TenderEdited(
    val ok: Boolean = true,
    val editsLeft: Int? = null,
    val offersCancelled: Int? = null,
)
