/*
 * Persists one StoredSession as JSON under a single key in EncryptedSharedPreferences,
 * implementing SessionVault. Every load, save and clear goes through prefs(), which caches the
 * opened store. If opening fails, the file is deleted and opening is tried once more. A second
 * failure makes loads return null and drops writes.
 */
package it.selvitro.customer.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import it.selvitro.customer.api.customerJson
import kotlinx.serialization.encodeToString

/**
 * Device-bound, at-rest-encrypted session vault. The stored session is encrypted
 * with an Android-Keystore master key (AES256-GCM), so it is never written to disk
 * in plaintext. The preferences are opened lazily on first use, and a store that
 * cannot be opened is cleared and recreated empty rather than crashing the app.
 */
class EncryptedSessionVault(
    context: Context,
    private val name: String = "it.selvitro.app.auth",
) : SessionVault {

    private val context = context.applicationContext
    private var opened: SharedPreferences? = null

    /**
     * Synchronized so concurrent first callers share one opened instance. A failed open leaves
     * opened null, so each later call retries the delete-and-create path.
     */
    @Synchronized
    private fun prefs(): SharedPreferences? {
        opened?.let { return it }
        val instance = try {
            create()
        } catch (e: Exception) {
            // Keystore/master-key state is unrecoverable for this alias; wipe and
            // recreate once.
            context.deleteSharedPreferences(name)
            try {
                create()
            } catch (_: Exception) {
                null
            }
        }
        opened = instance
        return instance
    }

    private fun create(): SharedPreferences {
        // create() builds the Keystore-backed master key again on every open.
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            name,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun load(): StoredSession? {
        val store = prefs() ?: return null
        // A stored value that fails to decode is cleared, so later loads return null instead of
        // failing again.
        return try {
            val raw = store.getString(KEY, null) ?: return null
            customerJson.decodeFromString<StoredSession>(raw)
        } catch (_: Exception) {
            clear() // corrupted entry — drop it rather than crash
            null
        }
    }

    override fun save(session: StoredSession) {
        val store = prefs() ?: return
        // Write errors are swallowed, so callers cannot tell whether the session was stored.
        try {
            store.edit()
                .putString(KEY, customerJson.encodeToString<StoredSession>(session))
                .commit() // synchronous write
        } catch (_: Exception) {
            // no-op
        }
    }

    override fun clear() {
        val store = prefs()
        try {
            // Clears every key in the file, not only KEY.
            store?.edit()?.clear()?.commit()
        } catch (_: Exception) {
            // no-op
        }
        // If prefs are unavailable entirely, delete the file so we never leave a
        // stale (possibly unreadable) encrypted store behind.
        if (store == null) context.deleteSharedPreferences(name)
    }

    private companion object {
        const val KEY = "session"
    }
}
