/*
 * One suspending call, so callers must invoke it from a coroutine.
 */
package it.selvitro.customer.api

/**
 * Manage-my-booking contract: look up a booking by (reference, contact).
 */
interface BookingLookup {
    suspend fun lookup(ref: String, contact: String): BookingPreview
}
