/*
 * Serializable wrapper carrying one ConversationMessage under the key "message".
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class SentConversationMessage(val message: ConversationMessage)
