package it.selvitro.customer.app

import it.selvitro.customer.api.TripsPayload
import java.time.Instant

/**
 * Persistence for the last-known "my trips" list, keyed by the signed-in user and locale.
 */
interface TripsCacheStore {
    /** The last payload cached for this account + locale, with when it was cached; null if none. */
    fun load(
        userId: String,
        locale: String,
    ): Pair<TripsPayload, Instant>?

    /** Cache [payload] for this account + locale, stamped [at]. */
    fun save(
        payload: TripsPayload,
        userId: String,
        locale: String,
        at: Instant,
    )

    /**
     * Erase this account's cached trips across every locale for [userId].
     */
    fun wipe(userId: String)
}
