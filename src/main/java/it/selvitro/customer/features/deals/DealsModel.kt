/*
 * Runs deals requests into Compose-observable state and skips the call when the same locale is
 * already loaded or loading. Each call that passes this check takes a new generation number. A
 * result, failure or cancellation changes the state only if no newer call has started since.
 */
package it.selvitro.customer.features.deals

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.DealCard
import it.selvitro.customer.api.DealsLoading
import it.selvitro.customer.features.system.LoadState

import java.util.concurrent.CancellationException

/** Load state of the deals, held outside the composition. */
class DealsModel {
    private var _state by mutableStateOf<LoadState<List<DealCard>>>(LoadState.Idle)
    val state: LoadState<List<DealCard>> get() = _state

    /**
     * Compared with each call's captured value, so stale outcomes are dropped.
     */
    private var generation = 0

    /** Locale of the last successful load and of the load underway: they only
     *  key the deduplication of requests.
     */
    private var loadedLocale: String? = null
    private var pendingLocale: String? = null

    suspend fun load(api: DealsLoading, locale: String) {
        // Already loaded or loading for this locale: don't request again.
        when (_state) {
            is LoadState.Loaded -> if (loadedLocale == locale) return
            LoadState.Loading -> if (pendingLocale == locale) return
            else -> {}
        }

        val gen = ++generation
        pendingLocale = locale
        _state = LoadState.Loading
        try {
            val deals = api.deals()
            // A newer load started meanwhile, so this result is dropped and loadedLocale is left
            // unchanged.
            if (gen != generation) return
            loadedLocale = locale
            _state = LoadState.Loaded(deals)
        } catch (e: CancellationException) {
            // Going back to Idle stops a later load for the same locale from being skipped as
            // already loading. The exception is rethrown so the cancellation still propagates.
            if (gen == generation) _state = LoadState.Idle
            throw e
        } catch (e: Exception) {
            if (gen == generation) _state = LoadState.Failed(e as? ApiError ?: ApiError.Server(-1))
        } finally {
            if (gen == generation) pendingLocale = null
        }
    }
}
