/*
 * Produces the picker's label for the device language, named in the app's current language.
 */
package it.selvitro.customer.features.profile

import it.selvitro.customer.format.DateLabels
import java.util.Locale

/**
 * Wording for the language picker. Pure Kotlin, no platform dependency.
 */
object LanguageCopy {
    /**
     * Name of the first system language tag, spelled in the app's language. When the system
     * reported no tags at all, English is used.
     */
    fun systemLanguageName(systemTags: List<String>, appLanguage: String): String {
        val tag = systemTags.firstOrNull() ?: "en"
        // getDisplayLanguage names only the language part, so the tags en-GB and en give the same
        // label.
        return Locale.forLanguageTag(tag).getDisplayLanguage(DateLabels.javaLocale(appLanguage))
    }
}
