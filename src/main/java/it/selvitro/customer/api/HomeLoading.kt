/*
 * Defines one suspending source of HomePayload.
 */
package it.selvitro.customer.api

/**
 * Loads the per-tender home payload.
 */
interface HomeLoading {
    suspend fun home(): HomePayload
}
