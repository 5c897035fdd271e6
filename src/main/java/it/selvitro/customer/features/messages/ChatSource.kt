/*
 * Names the thread a chat reads from, with a lowercase wire form and two lookups from raw strings.
 */
package it.selvitro.customer.features.messages

/**
 * Where a conversation thread reads + posts from: the support thread, a shared conversation,
 * the driver thread, the operator thread or the guest's tender thread.
 */
enum class ChatSource {
    SUPPORT,
    CONVERSATION,
    DRIVER,
    OPERATOR,
    GUEST_TENDER;

    /**
     * For example, GUEST_TENDER gives "guest_tender".
     */
    val wire: String get() = name.lowercase()

    companion object {
        // The match is exact, so null, "SUPPORT" or any unknown value falls back to CONVERSATION.
        fun from(raw: String?): ChatSource = entries.firstOrNull { it.wire == raw } ?: CONVERSATION

        /** Derives a [ChatSource] from a conversation card's `kind` (see [it.selvitro.customer.api.ConversationCard]). */
        fun forKind(kind: String): ChatSource = when (kind) {
            "support" -> SUPPORT
            "driver" -> DRIVER
            "operator" -> OPERATOR
            else -> CONVERSATION
        }
    }
}
