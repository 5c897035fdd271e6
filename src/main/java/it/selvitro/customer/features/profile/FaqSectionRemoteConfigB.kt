/*
 * Does the same as refreshRemoteConfigA: suspends until the app state's remote config has
 * reloaded.
 */
package it.selvitro.customer.features.profile

import it.selvitro.customer.app.AppState

/** Second coroutine launched from the FAQ section to reload the remote config. */
suspend fun refreshRemoteConfigB(state: AppState) {
    state.loadRemoteConfig()
}
