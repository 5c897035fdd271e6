/*
 * Builds localized child-seat labels: a title showing the seat count, and a detail line that falls
 * back to a fixed sentence when no note is given. Italian is the default language.
 */
package it.selvitro.core.model

import kotlin.math.max

object ChildSeatText {
    fun title(count: Int?, language: String = "it"): String {
        // A null, zero or negative count becomes 1, so count 0 gives the singular label.
        val n = max(count ?: 1, 1)
        // Only the first two letters are compared, so "en-GB" picks English and any unknown code
        // falls back to Italian.
        return when (language.take(2)) {
            "en" -> if (n > 1) "$n child seats" else "Child seat"
            "es" -> if (n > 1) "$n sillas infantiles" else "Silla infantil"
            "fr" -> if (n > 1) "$n sièges enfant" else "Siège enfant"
            "de" -> if (n > 1) "$n Kindersitze" else "Kindersitz"
            else -> if (n > 1) "$n seggiolini" else "Seggiolino"
        }
    }

    fun detail(note: String?, language: String = "it"): String {
        // A note that is blank after trimming counts as missing, and the trimmed note is returned.
        note?.trim()?.let { if (it.isNotEmpty()) return it }
        return when (language.take(2)) {
            "en" -> "Type and age not given"
            "es" -> "Tipo y edad no indicados"
            "fr" -> "Type et âge non indiqués"
            "de" -> "Typ und Alter nicht angegeben"
            else -> "Tipo ed età non indicati"
        }
    }
}
