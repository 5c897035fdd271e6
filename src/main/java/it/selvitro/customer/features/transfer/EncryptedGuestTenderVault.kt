/*
 * Keeps the guest wallet as one JSON string under a single key in EncryptedSharedPreferences,
 * behind the GuestTenderVault load, save and clear calls. All three calls reach the store through
 * prefs(), which opens it once under a lock and then reuses it. When the store cannot be opened,
 * prefs() returns null. In that case load gives null, and save and clear do nothing.
 */
package it.selvitro.customer.features.transfer

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The production vault: the signed-out wallet held encrypted at rest.
 *
 * Every guest capture writes the whole array through `commit()`. The encrypted store is
 * opened lazily, on first use, rather than in the constructor; any failure to open, read
 * or write is swallowed.
 */
class EncryptedGuestTenderVault(
    context: Context,
    private val name: String = "it.selvitro.app.guest_tenders",
) : GuestTenderVault {
    private val context: Context = context.applicationContext
    /**
     * This stays null until an open succeeds. A failed open leaves it null, so the next call tries
     * again from scratch.
     */
    private var opened: SharedPreferences? = null

    @Synchronized
    private fun prefs(): SharedPreferences? {
        opened?.let { return it }
        val created =
            try {
                create()
            } catch (_: Exception) {
                // The stored file can't be opened: drop it and start over with an empty one.
                context.deleteSharedPreferences(name)
                // If the store fails again after the file is deleted, this call gives up and
                // returns null.
                try {
                    create()
                } catch (_: Exception) {
                    null
                }
            }
        opened = created
        return created
    }

    private fun create(): SharedPreferences {
        val key =
            MasterKey
                .Builder(context)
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

    override fun load(): String? =
        try {
            prefs()?.getString(KEY, null)
        } catch (_: Exception) {
            // A failing read counts as an empty wallet.
            null
        }

    override fun save(json: String) {
        try {
            // commit() writes synchronously before returning, and its true or false result is not
            // checked.
            prefs()?.edit()?.putString(KEY, json)?.commit()
        } catch (_: Exception) {
            // Nothing is stored.
        }
    }

    override fun clear() {
        try {
            prefs()?.edit()?.clear()?.commit()
        } catch (_: Exception) {
            // Nothing to clear if the store can't be used.
        }
    }

    private companion object {
        const val KEY = "tenders"
    }
}
