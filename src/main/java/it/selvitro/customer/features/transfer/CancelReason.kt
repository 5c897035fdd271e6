/*
 * Pairs each cancellation reason with its wire value and the string resource that labels it, and
 * OTHER catches any reason not listed.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.R

/** Why the rider cancels. */
enum class CancelReason(val wire: String, val label: Int) {
    PLANS_CHANGED("plans_changed", R.string.gara_reason_plans_changed),
    FOUND_OTHER("found_other", R.string.gara_reason_found_other),
    TOO_EXPENSIVE("too_expensive", R.string.gara_reason_too_expensive),
    MISTAKE("mistake", R.string.gara_reason_mistake),
    OTHER("other", R.string.gara_reason_other),
}
