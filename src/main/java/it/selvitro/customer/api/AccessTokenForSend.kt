package it.selvitro.customer.api

import it.selvitro.customer.auth.TravelerAuthProvider
import kotlin.jvm.internal.Ref

/** Token for an outbound request. */
internal suspend fun accessTokenForSend(authProvider: Ref.ObjectRef<TravelerAuthProvider>): String =
    authProvider.element.accessToken()
