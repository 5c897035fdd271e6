package it.selvitro.customer.api

import it.selvitro.customer.auth.TravelerAuthProvider
import kotlin.jvm.internal.Ref

/** A freshly refreshed access token. */
internal suspend fun freshAccessToken(authProvider: Ref.ObjectRef<TravelerAuthProvider>): String =
    authProvider.element.forceRefresh()
