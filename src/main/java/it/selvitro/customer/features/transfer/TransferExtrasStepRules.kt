/*
 * Decides, from the chosen extras and the operator's add-on prices, whether every add-on can be
 * priced, whether the total must come from the server, and which disposal hours are allowed.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.api.TransferOperators

object TransferExtrasStepRules {
    /** Upper bound on disposal hours. */
    const val MAX_DISPOSAL_HOURS = 12

    /** Stop durations, in minutes, that can be priced. */
    val stopMinutes: List<Int> = listOf(30, 60, 120, 180)

    /** Whether every chosen add-on has a price: stop and second pickup need their fares, and
     *  disposal needs an hourly fare and hours inside [disposalRange]. */
    fun allPriced(e: TransferExtras, prices: TransferOperators.AddonPrices?): Boolean {
        // A chosen add-on without its fare, or a stop length not in stopMinutes such as 45, makes
        // the result false; null prices fail every chosen add-on.
        e.stop?.let { stop -> if (prices?.stopHour == null || stop.minutes !in stopMinutes) return false }
        e.secondPickup?.takeIf { it.isNotBlank() }?.let { if (prices?.secondPickup == null) return false }
        // With disposalMinHours 3 the range is 3..12, so 2 hours fails; a minimum of 0 or null
        // becomes 1, and 15 gives 12..12.
        e.disposalHours?.let {
            val range = disposalRange(prices)
            if (prices?.disposalHour == null || it !in range) return false
        }
        return true
    }

    /** Add-ons, a return date or a guide mean the total has to come from the server. */
    fun needsServerTotal(e: TransferExtras): Boolean =
        e.needsQuote || e.returnDate != null || e.stop?.guide != null

    /** Selectable disposal hours: the operator's minimum (at least 1) up to the maximum. */
    fun disposalRange(prices: TransferOperators.AddonPrices?): IntRange =
        (prices?.disposalMinHours ?: 1).coerceIn(1, MAX_DISPOSAL_HOURS)..MAX_DISPOSAL_HOURS
}
