/*
 * One changed row: a label with optional old and new values.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Both from and to default to null when absent during deserialization.
 */
@Serializable
data class PendingServiceChangeRow(
    val label: String,
    val from: String? = null,
    val to: String? = null
)
