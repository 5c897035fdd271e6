/*
 * Splits a price into lead, number and unit tail strings, all localized through the given Strings.
 * unitLabel maps a PriceUnit to its label. parts places that label in the tail, so a caller
 * usually chains the two calls.
 */
package it.selvitro.customer.design

import it.selvitro.customer.R
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money

/**
 * Pure maker for the price visual grammar: lead, number and unit tail.
 */
object PriceLine {

    /** The localized unit label, or "" for [PriceUnit.FROM]. */
    fun unitLabel(unit: PriceUnit, strings: Strings): String = when (unit) {
        PriceUnit.PER_PERSON -> strings.get(R.string.common_per_person)
        PriceUnit.PER_NIGHT -> strings.get(R.string.common_per_night)
        PriceUnit.PER_DAY -> strings.get(R.string.common_per_day)
        PriceUnit.PER_GROUP -> strings.get(R.string.common_per_group)
        // The empty label makes parts() omit the tail entirely.
        PriceUnit.FROM -> ""
    }

    /**
     * Price parts. The lowercased "from" lead appears when [showsFrom] is true; call sites that
     * show one concrete price pass `false`.
     */
    fun parts(price: Double, unitLabel: String, showsFrom: Boolean = true, strings: Strings): PriceParts {
        // Lowercasing uses the Java locale for the current language, so casing follows that
        // language's rules. The trailing space separates the lead from the number.
        val lead = if (showsFrom) "${strings.get(R.string.common_from).lowercase(DateLabels.javaLocale(strings.language))} " else ""
        val number = Money.eur(price, strings.language)
        // The space is added only for a non-empty label, so FROM leaves no stray trailing space.
        val tail = if (unitLabel.isEmpty()) "" else " $unitLabel"
        return PriceParts(lead = lead, number = number, tail = tail)
    }
}
