/*
 * Turns both message types into ChatLine and merges batches by id before sorting them by parsed
 * creation time.
 */
package it.selvitro.customer.features.messages

import it.selvitro.customer.api.ChatMessage
import it.selvitro.customer.api.ConversationMessage
import java.time.Instant

/**
 * One rendered bubble, built from either a [ConversationMessage] or a [ChatMessage].
 */
data class ChatLine(
    val id: String,
    val kind: String,
    val mine: Boolean,
    val body: String,
    val senderName: String?,
    val createdAt: String?
) {
    companion object {
        fun of(m: ConversationMessage) =
            ChatLine(m.id, m.kind, m.mine, m.body, m.senderName, m.createdAt)

        /**
         * ChatMessage has no kind field, so kind is always "text", and senderName is dropped for
         * the user's own messages.
         */
        fun of(m: ChatMessage) =
            ChatLine(m.id, "text", m.mine, m.body, if (m.mine) null else m.senderName, m.createdAt)

        /**
         * Concatenate two batches, dropping anything already present and ordering the result
         * oldest-first by [ChatLine.createdAt]. Entries whose timestamp can't be parsed sort last;
         * the stable [sortedWith] keeps the input order between those and equal timestamps.
         */
        fun merge(current: List<ChatLine>, incoming: List<ChatLine>): List<ChatLine> {
            if (incoming.isEmpty()) return current
            val seen = current.mapTo(mutableSetOf()) { it.id }
            // seen.add returns false for an id already seen, so duplicates within incoming are
            // also dropped, keeping the first one.
            val fresh = incoming.filter { seen.add(it.id) }
            // Returning current itself keeps the same list instance when nothing new arrived.
            if (fresh.isEmpty()) return current
            return (current + fresh).sortedWith(compareBy(nullsLast<Instant>()) { MessagesText.instant(it.createdAt) })
        }
    }
}
