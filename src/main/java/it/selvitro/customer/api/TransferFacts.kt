/*
 * Serializable distance and duration pair; either field may be null.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class TransferFacts(val km: Double? = null, val durationMin: Double? = null)
