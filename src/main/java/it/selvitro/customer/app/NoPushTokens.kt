/*
 * Lets push-token registration and removal, guest tokens included, run as suspend calls that
 * return at once without doing anything.
 */
package it.selvitro.customer.app

import it.selvitro.customer.api.PushTokenCalls

/** [PushTokenCalls] that ignores every call. */
internal object NoPushTokens : PushTokenCalls {
    override suspend fun registerPushToken(token: String) = Unit
    override suspend fun removePushToken(token: String) = Unit
    override suspend fun registerGuestPushToken(jobId: String, guestToken: String, token: String) = Unit
}
