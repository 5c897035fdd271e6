/*
 * Turns a decoded tour price into a display mode: kind reads the raw mode string together with the
 * amount, and shownAmount relies on kind to decide what to show.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Tour pricing returned by the API.
 *
 * [mode] is the raw mode string; [kind] maps it to a [Mode]. A priced mode without an
 * [amount] is treated as [Mode.NONE].
 */
@Serializable
data class TourPrice(
    val mode: String = "none",
    @Serializable(with = LenientDoubleSerializer::class) val amount: Double? = null,
    val unit: String? = null,
    val departureSlug: String? = null,
    val departureName: String? = null,
) {
    enum class Mode { FROM_HERE, FROM_DEPARTURE, REQUEST, FIXED, NONE }

    /**
     * Any unrecognised mode string falls to NONE, and REQUEST is the only mode chosen regardless
     * of amount; for example, mode "fixed" with amount 80.0 gives FIXED.
     */
    val kind: Mode
        get() = when (mode) {
            "from_here" -> if (amount != null) Mode.FROM_HERE else Mode.NONE
            "fixed" -> if (amount != null) Mode.FIXED else Mode.NONE
            "request" -> Mode.REQUEST
            "from_departure" -> if (amount != null) Mode.FROM_DEPARTURE else Mode.NONE
            else -> Mode.NONE
        }

    /** The amount to show for FROM_HERE, FROM_DEPARTURE and FIXED; null for REQUEST/NONE. */
    val shownAmount: Double?
        get() = when (kind) {
            // The amount is never null here, because kind picks these three modes only when an
            // amount is present.
            Mode.FROM_HERE, Mode.FROM_DEPARTURE, Mode.FIXED -> amount
            else -> null
        }
}
