/*
 * Serializable wrapper nesting one ChatMessage under a message key.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class SentChatMessage(val message: ChatMessage)
