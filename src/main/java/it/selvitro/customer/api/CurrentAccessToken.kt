package it.selvitro.customer.api

import it.selvitro.customer.auth.TravelerAuthProvider
import kotlin.jvm.internal.Ref

/** The current access token from the auth provider. */
internal suspend fun currentAccessToken(authProvider: Ref.ObjectRef<TravelerAuthProvider>): String =
    authProvider.element.accessToken()
