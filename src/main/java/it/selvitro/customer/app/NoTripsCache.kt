/*
 * load returns null for every user and locale, so every lookup misses. save and wipe return
 * without storing or clearing anything.
 */
package it.selvitro.customer.app

import it.selvitro.customer.api.TripsPayload
import java.time.Instant

/**
 * [TripsCacheStore] that keeps nothing: loads return null and saves are dropped.
 */
object NoTripsCache : TripsCacheStore {
    override fun load(userId: String, locale: String): Pair<TripsPayload, Instant>? = null
    override fun save(payload: TripsPayload, userId: String, locale: String, at: Instant) = Unit
    override fun wipe(userId: String) = Unit
}
