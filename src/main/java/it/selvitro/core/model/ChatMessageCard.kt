/*
 * One chat message as the thread shows it: who wrote it, its text and time, and the recap card it
 * may carry. Only the fields are serialized; a recap that does not decode becomes null instead of
 * failing the whole message.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Messaggio del thread di chat. [mine] è true per i messaggi dell'utente corrente.
 */
@Serializable
data class ChatMessageCard(
    val mine: Boolean = false,
    val body: String = "",
    /** Momento di invio (ISO-8601), se noto. */
    val createdAt: String? = null,
    /** Riepilogo allegato al messaggio, se presente e leggibile. */
    @Serializable(with = ChatRecapOrNullSerializer::class)
    val recap: ChatRecap? = null,
)
