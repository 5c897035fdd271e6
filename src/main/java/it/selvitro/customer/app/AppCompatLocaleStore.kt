/*
 * Stores the app's own locale choice as a list of language tags. On API 33+ it uses the platform
 * LocaleManager, and on older releases it uses AppCompatDelegate. On API 33+ both construction and
 * every set first run the one-time migration, so locales that AppCompat stored earlier are in
 * place before anything is read or overwritten.
 */
package it.selvitro.customer.app

import android.app.LocaleManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.LocaleList

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.AppLocalesStorageHelper
import androidx.core.os.LocaleListCompat

/**
 * The reference [LocaleStore]: on API 33+ it is a thin wrapper over
 * the platform [LocaleManager] (its source of truth), and on older releases
 * delegates to `AppCompatDelegate`, so a single seam serves the whole support
 * range.
 */
class AppCompatLocaleStore(private val context: Context) : LocaleStore {

    /**
     * Migrating at construction means a get right after creating the store already sees locales
     * that AppCompat saved earlier.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) claimFromAppCompat()
    }

    override fun get(): List<String> {
        val tags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags()
        } else {
            AppCompatDelegate.getApplicationLocales().toLanguageTags()
        }

        // An empty locale list yields an empty tag string that splits to a single blank entry,
        // which the filter drops: "en-US,it" gives [en-US, it], and "" gives [].
        return tags.split(',').filter { it.isNotBlank() }
    }

    override fun set(tags: List<String>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Migrating before writing marks the migration done, so a later run cannot copy stale
            // AppCompat locales over a list that was just cleared.
            claimFromAppCompat()

            // An empty list clears the app's own setting, so the system languages apply.
            context.getSystemService(LocaleManager::class.java)!!.applicationLocales =
                if (tags.isEmpty()) LocaleList.getEmptyLocaleList()
                else LocaleList.forLanguageTags(tags.joinToString(","))
        } else {
            AppCompatDelegate.setApplicationLocales(
                if (tags.isEmpty()) LocaleListCompat.getEmptyLocaleList()
                else LocaleListCompat.forLanguageTags(tags.joinToString(","))
            )
        }
    }

    /**
     * One-time migration of locales persisted by AppCompat on older releases: if the
     * `AppLocalesMetadataHolderService` component is not yet enabled, copy AppCompat's stored
     * locales into the platform [LocaleManager] (only when it has none of its own), then enable
     * that component to mark the migration as done. Same component-name literal the AppCompat
     * bridge service itself uses.
     */
    private fun claimFromAppCompat() {
        val holder = ComponentName(
            context,
            "androidx.appcompat.app.AppLocalesMetadataHolderService"
        )

        val pm = context.packageManager

        // The enabled state is the done-marker, so this returns early after the first successful
        // run.
        if (pm.getComponentEnabledSetting(holder) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return

        val localeManager = context.getSystemService(LocaleManager::class.java)!!

        // Copying only when the platform list is empty lets a choice already made through
        // LocaleManager win.
        if (localeManager.applicationLocales.isEmpty) {
            val orphaned = AppLocalesStorageHelper.readLocales(context)

            if (orphaned.isNotEmpty()) {
                localeManager.applicationLocales = LocaleList.forLanguageTags(orphaned)
            }
        }

        pm.setComponentEnabledSetting(
            holder,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }
}
