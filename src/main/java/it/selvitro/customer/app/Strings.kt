/*
 * The app's localized text, looked up by string resource id in the app's chosen language rather
 * than the system one.
 */
package it.selvitro.customer.app

import androidx.annotation.StringRes

/**
 * Localized strings in [language] (one of [AppLanguage.supported]). Screens and models take this
 * instead of a Context, so copy can be built outside composition.
 */
interface Strings {
    /** The language code the strings are in, e.g. "it". */
    val language: String

    /** The string [id], formatted with [args] when it has placeholders. */
    operator fun get(@StringRes id: Int, vararg args: Any?): String

    /**
     * The singular string [one] or the plural [many] for [count], as [Plurals.isSingular] decides
     * for [language]; the count is passed as the format argument.
     */
    fun count(count: Int, @StringRes one: Int, @StringRes many: Int): String =
        get(if (Plurals.isSingular(count, language)) one else many, count)
}
