/*
 * Defines one suspending source of HomePayload, visible only within this module.
 */
package it.selvitro.customer.api

/**
 * Loads the per-tender home payload.
 */
internal interface HomeLoading {
    suspend fun home(): HomePayload
}
