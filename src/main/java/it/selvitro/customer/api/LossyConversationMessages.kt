package it.selvitro.customer.api

/** Lossy list serializer for conversation messages (same pattern as [LossyBoatRouteBoats]). */
object LossyConversationMessages : LossyListSerializer<ConversationMessage>(ConversationMessage.serializer())
