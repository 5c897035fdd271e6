/*
 * Serializable model of a driver chat thread with its messages, closed flag and an optional read
 * marker.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent fields take their defaults, and messages go through
 * LossyChatMessages instead of the default list serializer.
 */
@Serializable
data class DriverThread(
    val id: String,
    val ref: String? = null,
    val driver: Driver? = null,
    val closed: Boolean = false,
    @Serializable(LossyChatMessages::class) val messages: List<ChatMessage> = emptyList(),
    val otherReadUpTo: String? = null,
) {
    /**
     * displayName defaults to null, so an empty driver object still decodes.
     */
    @Serializable
    data class Driver(val displayName: String? = null)
}
