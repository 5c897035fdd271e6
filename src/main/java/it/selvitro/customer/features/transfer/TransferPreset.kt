/*
 * Holds optional launch-time overrides for the transfer search form and builds them from
 * LaunchOptions. It yields nothing when no override differs from the defaults.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.app.LaunchOptions

/**
 * A shortcut into the transfer search, built from the parsed [LaunchOptions].
 */
data class TransferPreset(
    /** Days from today to set the pickup date. `null` ⇒ leave the default. */
    val daysAhead: Int? = null,
    /** Passenger count. */
    val pax: Int? = null,
    /** Large luggage on/off. */
    val largeLuggage: Boolean? = null,
    /** Pre-filled pickup time. */
    val time: String? = null,
    /** Whether the search is submitted right away. */
    val submits: Boolean = false,
    /** The side to pick; `null` ⇒ app default. */
    val pick: TransferSide? = null,
) {
    /**
     * from maps transferPick "from" or "to" to a side, and any other value to null. The result is
     * compared with an all-default preset, so options that only set defaults, such as submits
     * false with everything else null, also give null.
     */
    companion object {
        /** Returns `null` when the options carry no transfer preset at all. */
        fun from(options: LaunchOptions): TransferPreset? =
            TransferPreset(
                daysAhead = options.transferDaysAhead,
                pax = options.transferPax,
                largeLuggage = options.transferLargeLuggage,
                time = options.transferTime,
                submits = options.transferSubmit,
                pick = when (options.transferPick) {
                    "from" -> TransferSide.FROM
                    "to" -> TransferSide.TO
                    else -> null
                },
            ).takeIf { it != TransferPreset() }
    }
}
