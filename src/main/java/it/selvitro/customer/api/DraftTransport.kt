/*
 * Holds a set of optional text and number values as one serializable record, with every field
 * nullable and defaulting to null.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding still succeeds when a payload omits any key.
 */
@Serializable
data class DraftTransport(
    val mode: String? = null,
    val vehicle: String? = null,
    val pickupTime: String? = null,
    val returnTime: String? = null,
    val travelMinutes: Int? = null,
    val total: Double? = null,
    val payNow: Double? = null,
    val payLater: Double? = null,
    val fromSlug: String? = null,
    val fromName: String? = null,
)
