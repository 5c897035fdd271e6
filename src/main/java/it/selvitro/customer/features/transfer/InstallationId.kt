/*
 * Returns this installation's id from the store, replacing a missing or malformed value with a
 * fresh lowercase random UUID that is saved before it is returned.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.app.KeyValueStore

/**
 * This installation's stable id, kept in the key-value store and
 * regenerated when missing or not a well-formed UUID.
 */
object InstallationId {
    const val KEY = "bk.installationId"

    fun current(prefs: KeyValueStore): String {
        val existing = prefs.getString(KEY)
        // UUID.fromString also accepts short forms like 1-1-1-1-1, so the length check keeps only
        // the canonical form.
        if (existing != null &&
            runCatching { java.util.UUID.fromString(existing) }.isSuccess &&
            existing.length == 36
        ) {
            return existing
        }
        val fresh = java.util.UUID.randomUUID().toString().lowercase()
        prefs.putString(KEY, fresh)
        return fresh
    }
}
