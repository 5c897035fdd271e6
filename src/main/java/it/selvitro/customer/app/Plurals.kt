/*
 * Picks singular wording from a count and a language code.
 */
package it.selvitro.customer.app

/**
 * Language-aware singular check. French counts both `0` and `1` as
 * singular; every other language treats only `1` as singular.
 */
object Plurals {
    /**
     * The language match is exact, so "fr-FR" or "FR" falls to the one-only rule.
     */
    fun isSingular(count: Int, language: String): Boolean =
        if (language == "fr") count == 0 || count == 1 else count == 1
}
