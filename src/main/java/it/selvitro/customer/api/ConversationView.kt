package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Un tratto di chat: una conversazione con i suoi messaggi. */
@Serializable
data class ConversationView(
    val id: String,
    val kind: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val ref: String? = null,
    val status: Status? = null,
    val handledBy: String? = null,
    /** Lossy: i [ConversationMessage] corrotti/sconosciuti vengono scartati, così un solo
     *  messaggio malformato non rompe l'intera chat. */
    @Serializable(with = LossyConversationMessages::class)
    val messages: List<ConversationMessage> = emptyList(),
    /** id dell'ultimo messaggio già letto dall'altra parte. */
    val otherReadUpTo: String? = null,
) {
    /** Presenza del membro col quale si sta chattando. */
    @Serializable
    data class Status(
        val online: Boolean = false,
        val label: String? = null,
        val from: String? = null,
    )
}
