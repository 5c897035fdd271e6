/*
 * Singleton serializer for ConversationCard lists, reusing the generated ConversationCard element
 * serializer.
 */
package it.selvitro.customer.api

object LossyConversationCards : LossyListSerializer<ConversationCard>(ConversationCard.serializer())
