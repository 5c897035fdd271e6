/*
 * Serializable model of one operator conversation, where every field but id has a default so
 * absent keys decode, and messages go through LossyChatMessages.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** One operator conversation. */
@Serializable
data class OperatorThread(
    val id: String,
    val ref: String? = null,
    val operator: ThreadOperator? = null,
    val closed: Boolean = false,
    @Serializable(with = LossyChatMessages::class) val messages: List<ChatMessage> = emptyList(),
    val otherReadUpTo: String? = null,
) {
    /**
     * Both fields default to null, so an operator object missing either key still decodes.
     */
    @Serializable
    data class ThreadOperator(val name: String? = null, val initials: String? = null)
}
