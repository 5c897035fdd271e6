/*
 * Singleton serializer for ChatMessage lists, built on the generated ChatMessage serializer.
 */
package it.selvitro.customer.api

object LossyChatMessages : LossyListSerializer<ChatMessage>(ChatMessage.serializer())
