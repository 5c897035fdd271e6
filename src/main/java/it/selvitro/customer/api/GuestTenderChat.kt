package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * The tender-scoped chat. Its messages use the [ConversationMessage] shape and
 * are decoded leniently through [LossyConversationMessages].
 *
 * With no history, `conversationId` and `messages` are empty and `unread` is 0.
 */
@Serializable
data class GuestTenderChat(
    val conversationId: String = "",
    @Serializable(with = LossyConversationMessages::class)
    val messages: List<ConversationMessage> = emptyList(),
    val unread: Int = 0,
)
