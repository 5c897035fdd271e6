package it.selvitro.customer.api

/** Push-token registration. */
interface PushTokenCalls {
    /** Register this device's push token for a guest's job. */
    suspend fun registerGuestPushToken(jobId: String, guestToken: String, token: String)

    /** Register this device's push token against the traveler's account. */
    suspend fun registerPushToken(token: String)

    /** Remove a registered push token. */
    suspend fun removePushToken(token: String)
}
