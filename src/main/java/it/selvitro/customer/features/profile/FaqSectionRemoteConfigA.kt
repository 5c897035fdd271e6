/*
 * Suspends until the given app state has reloaded its remote config.
 */
package it.selvitro.customer.features.profile

import it.selvitro.customer.app.AppState

/** Coroutine launched from the FAQ section to reload the remote config. */
suspend fun refreshRemoteConfigA(state: AppState) {
    state.loadRemoteConfig()
}
