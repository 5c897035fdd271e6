/*
 * Suspending contract that returns a coordinate pair, or null when unavailable.
 */
package it.selvitro.customer.app

/** Fornisce la posizione grossolana del dispositivo. */
interface CoarseLocator {
    suspend fun coarse(): Pair<Double, Double>?
}
