/*
 * One row of the messages inbox: a support, driver, operator or trip conversation with its last
 * message and unread count.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** A conversation as listed in the inbox. [lastMessageAt] is ISO-8601 text. */
@Serializable
data class ConversationCard(
    val id: String,
    val kind: String,
    val title: String = "",
    val subtitle: String? = null,
    val ref: String? = null,
    val avatar: Avatar? = null,
    val unread: Int = 0,
    val lastMessageAt: String? = null,
    val lastMessagePreview: String? = null,
    val lastSenderName: String? = null,
    val lastMessageMine: Boolean? = null,
) {
    /** The counterpart's avatar; [initials] stand in for a picture. */
    @Serializable
    data class Avatar(
        val initials: String? = null,
        @Serializable(with = TolerantUrlSerializer::class) val url: String? = null,
    )

    companion object {
        /** The conversation kinds the inbox shows; any other kind is dropped. */
        val KNOWN: Set<String> = setOf("support", "conversation", "driver", "operator")
    }
}
