/*
 * Suspending contract for customer messaging: listing conversations, reading and posting in one
 * conversation, opening support, and reading or posting in driver threads.
 */
package it.selvitro.customer.api

interface ConversationsApi {
    suspend fun conversations(): ConversationsPayload
    suspend fun conversation(id: String, after: String? = null): ConversationView
    suspend fun sendConversationMessage(id: String, body: String): ConversationMessage
    suspend fun openSupport(): String

    /**
     * Driver threads are addressed by thread id and reply with ChatMessage, not the
     * ConversationMessage used by the conversation methods above.
     */
    suspend fun driverThread(threadId: String, after: String? = null): DriverThread
    suspend fun sendDriverMessage(threadId: String, body: String): ChatMessage

    /**
     * Guest-tender chat, addressed by job id and guest token.
     * The defaults throw [ApiError.NotFound].
     */
    suspend fun guestTenderChat(jobId: String, guestToken: String, peek: Boolean): GuestTenderChat =
        throw ApiError.NotFound

    suspend fun sendGuestTenderMessage(jobId: String, guestToken: String, body: String): ConversationMessage =
        throw ApiError.NotFound
}
