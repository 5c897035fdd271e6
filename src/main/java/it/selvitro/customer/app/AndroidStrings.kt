/*
 * Reads the app's string resources for a chosen language: a copy of the given resources with the
 * configuration's locale set to that language, so the values-it/de/fr strings are found even when
 * the system runs in another language.
 */
package it.selvitro.customer.app

import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/** [Strings] over Android resources, localized to [language]. */
class AndroidStrings(resources: Resources, override val language: String) : Strings {
    private val localized: Resources = run {
        val config = Configuration(resources.configuration)
        config.setLocale(Locale.forLanguageTag(AppLanguage.tagFor(language)))
        @Suppress("DEPRECATION") // the only way to localize Resources without a Context
        Resources(resources.assets, resources.displayMetrics, config)
    }

    override fun get(id: Int, vararg args: Any?): String =
        if (args.isEmpty()) localized.getString(id) else localized.getString(id, *args)
}
