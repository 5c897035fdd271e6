/*
 * Serializable chat message where only id is required; other fields take defaults when absent from
 * JSON.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
  val id: String,
  val mine: Boolean = false,
  val body: String = "",
  val senderName: String? = null,
  val createdAt: String? = null,
)
