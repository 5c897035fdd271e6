/*
 * Adds the message entries to the caller's lazy list, so it is called inside a LazyColumn or
 * LazyRow block.
 */
package it.selvitro.core.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import it.selvitro.core.model.ChatMessageCard

/**
 * Una bubble per ogni messaggio del thread.
 */
internal fun LazyListScope.chatThreadItems(messages: List<ChatMessageCard>) {
  // No key is given, so each bubble is tracked by its position in the list.
  items(messages) { message -> Bubble(message) }
}
