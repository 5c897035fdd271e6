/*
 * Builds euro strings for display: eur drops the decimals when the amount is whole, eurExact
 * always shows two decimals, and eurExactParts splits the exact string into whole and cents. All
 * of them go through format, which starts from US symbols and swaps in the grouping and decimal
 * characters for the language, so only those two characters vary.
 */
package it.selvitro.customer.format

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/** Locale-grouped, euro-sign money strings. */
object Money {
    /** Grouping/decimal separators per language (de "1.234,50"). */
    private fun separators(language: String): Pair<Char, Char> = when (language) {
        "de", "it" -> '.' to ','
        "fr" -> ' ' to ','
        else -> ',' to '.'
    }

    private fun format(value: Double, digits: Int, language: String): String {
        val (group, decimal) = separators(language)
        val symbols = DecimalFormatSymbols(Locale.US).apply {
            groupingSeparator = group
            decimalSeparator = decimal
        }
        val fmt = DecimalFormat(if (digits == 0) "#,##0" else "#,##0.00", symbols).apply {
            roundingMode = RoundingMode.HALF_EVEN
        }
        return fmt.format(value)
    }

    /** Whole numbers render integer-only ("€ 12"), others two decimals. */
    fun eur(value: Double, language: String): String {
        // Amounts within half a cent of a whole number count as whole: 12.003 gives "€ 12", while
        // 12.5 keeps two decimals and gives "€ 12.50" for "en".
        val digits = if (abs(Math.rint(value) - value) < 0.005) 0 else 2
        return "€ " + format(value, digits, language)
    }

    /** Always two decimals. */
    fun eurExact(value: Double, language: String): String = "€ " + format(value, 2, language)

    /** Splits the exact amount at the decimal separator ("€ 12" + ",99"). */
    fun eurExactParts(value: Double, language: String): Parts {
        val full = eurExact(value, language)
        val decimal = separators(language).second
        // eurExact always contains the decimal character, and taking its last index skips any
        // grouping characters before it: German 1234.5 gives "€ 1.234,50", which splits into "€
        // 1.234" and ",50".
        val split = full.lastIndexOf(decimal)
        return Parts(full.substring(0, split), full.substring(split))
    }

    data class Parts(val whole: String, val cents: String)
}
