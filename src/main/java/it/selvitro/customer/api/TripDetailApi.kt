/*
 * Declares the suspend operations for one trip's detail, voucher, suggestions and operator chat.
 * Chat starts from a trip ref through openOperatorChat or operatorRequest, and each returns a
 * thread id. operatorThread and sendOperatorMessage then take that id.
 */
package it.selvitro.customer.api

interface TripDetailApi {
    /** The itinerary for one trip; `leg` or null = all legs. */
    suspend fun tripDetail(ref: String, leg: String? = null): TripDetail

    /** The voucher for a trip; `leg` or null = all legs. */
    suspend fun voucher(ref: String, leg: String? = null): TripVoucher

    /** Opens the operator chat for a trip and returns its thread id. */
    suspend fun openOperatorChat(ref: String): String

    /** Sends a request to the operator and returns the thread id. */
    suspend fun operatorRequest(
        ref: String,
        type: String,
        message: String,
    ): String

    /** Full thread or delta since `after`. */
    suspend fun operatorThread(
        threadId: String,
        after: String? = null,
    ): OperatorThread

    /**
     * Posts body to an existing thread and returns the resulting ChatMessage.
     */
    suspend fun sendOperatorMessage(
        threadId: String,
        body: String,
    ): ChatMessage

    /** The suggestions for a trip. */
    suspend fun suggestions(ref: String): TripSuggestions
}
