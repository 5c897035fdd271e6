/*
 * Serializable list of conversation cards plus unread total; both fields default when absent.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class ConversationsPayload(
    @Serializable(with = LossyConversationCards::class)
    val conversations: List<ConversationCard> = emptyList(),
    val unreadTotal: Int = 0,
)
