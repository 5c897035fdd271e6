/*
 * Loads the boats for a departure; implementers need only the single-argument form, which the
 * two-argument default calls.
 */
package it.selvitro.customer.api

interface BoatsLoading {
    suspend fun boats(departure: String): BoatsPayload

    /**
     * By default [near] is ignored and the departure-only list is loaded (no departure reads as "").
     */
    suspend fun boats(departure: String?, near: String?): BoatsPayload = boats(departure.orEmpty())
}
