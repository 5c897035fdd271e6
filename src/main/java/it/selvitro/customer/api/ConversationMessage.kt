/*
 * Serializable chat message; all fields but id have defaults, so JSON may omit them.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class ConversationMessage(
    val id: String,
    val kind: String = "text",
    val mine: Boolean = false,
    val body: String = "",
    val senderName: String? = null,
    val createdAt: String? = null,
)
