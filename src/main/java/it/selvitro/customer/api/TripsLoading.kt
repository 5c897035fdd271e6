/*
 * Declares one parameterless suspend call that yields a whole TripsPayload.
 */
package it.selvitro.customer.api

/** The traveler's trips in one round trip. */
interface TripsLoading {
    suspend fun trips(): TripsPayload
}
