/*
 * Seeds English only when the locale store is empty, then records a flag so later launches skip
 * the check.
 */
package it.selvitro.customer.app

/**
 * Applies the default language tag once on first launch, then leaves the stored
 * tags alone on later runs.
 */
object FirstLaunchLanguage {
    const val INITIALIZED_KEY = "app.locale.initialized"

    fun ensureBase(store: LocaleStore, prefs: KeyValueStore) {
        // The flag is checked first, so a store emptied later is never reseeded.
        if (prefs.getBoolean(INITIALIZED_KEY, false)) return
        if (store.get().isEmpty()) {
            store.set(listOf(AppLanguage.tagFor("en")))
        }
        prefs.putBoolean(INITIALIZED_KEY, true)
    }
}
