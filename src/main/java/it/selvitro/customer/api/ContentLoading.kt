/*
 * Loads the app's remote content (support, legal, hours) and configuration.
 */
package it.selvitro.customer.api

/** Remote app content and configuration, both in the request locale. */
interface ContentLoading {
    suspend fun content(): AppContent

    suspend fun config(): AppConfig
}
