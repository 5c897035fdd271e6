/*
 * Holds one chat recap as a serializable value, with its problems and services as nested lists.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Only id is required; missing fields take their defaults, so status reads "pending" and both
 * lists are empty.
 */
@Serializable
data class ChatRecap(
    val id: String,
    val serviceDate: String? = null,
    val status: String = "pending",
    val canAnswer: Boolean = false,
    val title: String = "",
    val subtitle: String? = null,
    val footnote: String? = null,
    val statusLabel: String? = null,
    val acknowledgedAt: String? = null,
    val problems: List<ChatRecapProblem> = emptyList(),
    val services: List<ChatRecapService> = emptyList(),
)
