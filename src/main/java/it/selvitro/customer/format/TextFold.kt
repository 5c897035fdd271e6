/*
 * Folds text for search by decomposing to NFD, dropping combining marks, then lowercasing with the
 * root locale, so "Città" becomes "citta".
 */
package it.selvitro.customer.format

import java.text.Normalizer
import java.util.Locale

/** Diacritic-insensitive, lowercase folding for search: strips combining marks after NFD. */
internal object TextFold {
    private val marks = Regex("\\p{Mn}+")

    fun fold(text: String): String =
        marks.replace(Normalizer.normalize(text, Normalizer.Form.NFD), "")
            .lowercase(Locale.ROOT)
}
