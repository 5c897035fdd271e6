/*
 * Keeps a trip's chat messages as a deduplicated, time-ordered list across polls. merge folds each
 * poll's result into the current list, after takes the next poll's cursor from that list, and time
 * formats one message's stamp for display.
 */
package it.selvitro.customer.features.tripdetail

import it.selvitro.customer.api.ChatMessage
import it.selvitro.customer.format.DateLabels
import java.time.Instant
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast

/** Chat-log helpers for the trip detail. */
object ChatLog {
    /** Appends messages unseen by id. Order is `created_at` ascending (missing or unparseable
     *  stamps last, ties keep arrival order), and `current` survives untouched when nothing
     *  new came back. */
    fun merge(current: List<ChatMessage>, incoming: List<ChatMessage>): List<ChatMessage> {
        if (incoming.isEmpty()) return current
        val seen = current.mapTo(HashSet()) { it.id }
        // seen.add returns false for an id already present, so duplicates inside incoming are
        // dropped as well; with current ids {1,2} and incoming ids [2,3,3], only one message 3 is
        // added.
        val added = incoming.filter { seen.add(it.id) }
        if (added.isEmpty()) return current
        return (current + added).sortedWith(
            compareBy(nullsLast<Instant>()) { runCatching { Instant.parse(it.createdAt) }.getOrNull() },
        )
    }

    /** The `after=` cursor for the next poll — the last stamped message's `created_at`. */
    fun after(messages: List<ChatMessage>): String? =
        messages.lastOrNull { it.createdAt != null }?.createdAt

    /** Display time of a message — null when the stamp is missing or doesn't parse. */
    fun time(message: ChatMessage): String? =
        runCatching { Instant.parse(message.createdAt) }.getOrNull()
            ?.let { DateLabels.time(it) }
}
