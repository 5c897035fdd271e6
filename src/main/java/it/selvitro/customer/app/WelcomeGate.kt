/*
 * Decides whether the welcome screen appears, returning true until markSeen stores true under KEY.
 */
package it.selvitro.customer.app

/** Gate welcome: mostrato una sola volta, finché il flag non è impostato. */
object WelcomeGate {
    const val KEY = "hasSeenWelcome"

    fun shouldShow(prefs: KeyValueStore): Boolean = !prefs.getBoolean(KEY)

    fun markSeen(prefs: KeyValueStore) {
        prefs.putBoolean(KEY, true)
    }
}
