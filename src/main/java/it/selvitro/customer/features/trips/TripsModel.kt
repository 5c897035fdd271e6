/*
 * Holds the trips list as Compose snapshot state and moves it through one suspend fetch. load
 * sends Idle or Failed to Loading, calls the api, and on success writes the live payload, clears
 * the stale flag and stamps the optional cache. On failure it branches on whether a list was shown
 * before the call: it keeps that list, falls back to a cached pair, or settles on Failed. The
 * query members read the same fields to answer for the app screen, the offline banner and
 * reconnect handling.
 */
package it.selvitro.customer.features.trips

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TripsLoading
import it.selvitro.customer.api.TripsPayload
import it.selvitro.customer.app.TripsCacheStore
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.valueOrNull
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * The trips screen's load + cache state machine behind [TripsViewModel].
 *
 * Guarantees:
 *  - [load] keeps an already-loaded (live OR stale) list visible through the refresh and
 *    drops the stale flag only once live data lands;
 *  - a fetch that fails with nothing shown falls back to the on-device cache;
 *  - a failure while a list is already shown never wipes it — [refreshError] names the
 *    failure instead.
 */
class TripsModel {
    /** Idle/Loading until a fetch settles, then Loaded (live or stale — telling them apart
     * is what [TripsModel.isStale] is for) or Failed. Written by [load] and [show]. */
    var state: LoadState<TripsPayload> by mutableStateOf(LoadState.Idle)
        /**
         * Writable anywhere in the module, unlike the other fields, which change only through load
         * and show.
         */
        internal set

    /** True when the shown list came from the on-device cache, not a live fetch. */
    var isStale by mutableStateOf(false)
        private set

    /** When the shown list reached the device: now for live data, the stamp for cached data. */
    var savedAt: Instant? by mutableStateOf(null)
        private set

    /** The api error of the last failed fetch while a list stays shown (a kept list or a
     * cached fallback). Cleared when a load starts and by [show]. */
    var refreshError: ApiError? by mutableStateOf(null)
        /**
         * Like the other fields this is Compose state.
         */
        private set

    /**
     * Loads the trips list. [now] stamps both [savedAt] and the cache entry. A failed
     * fetch never throws out of here (only cancellation is rethrown): it lands in state
     * ([LoadState.Failed] / [TripsModel.refreshError]) for the pane to render.
     */
    suspend fun load(
        api: TripsLoading,
        cache: TripsCacheStore?,
        userId: String?,
        locale: String?,
        now: Instant = Instant.now(),
    ) {
        // Refreshing over a shown list: no Loading flash over the trips in hand.
        val hadValue = state.valueOrNull != null
        // Cleared up front so a successful refresh ends with no error; the catch sets it again on
        // failure.
        refreshError = null
        // A Loaded state is left as is, so a list stays on screen during the fetch; Loading stays
        // Loading.
        if (state is LoadState.Idle || state is LoadState.Failed) state = LoadState.Loading
        try {
            val live = api.trips()
            state = LoadState.Loaded(live)
            isStale = false
            savedAt = now
            // A null cache skips saving; the live list is already in state before the save runs.
            if (userId != null && locale != null) cache?.save(live, userId, locale, now)
        } catch (e: CancellationException) {
            // Cancellation is not a load failure: leave the loaded state intact, only reset
            // a pending Loading, and rethrow.
            if (state is LoadState.Loading) state = LoadState.Idle
            // The rethrow keeps cancellation propagating; this clause comes before catch
            // (Exception) because CancellationException is itself an Exception and would otherwise
            // become a load failure.
            throw e
        } catch (e: Exception) {
            // Any exception that is not an ApiError is reported as ApiError.Server(-1), so callers
            // always get an ApiError.
            val apiError = e as? ApiError ?: ApiError.Server(-1)
            // The cache is read only when nothing was shown; the pair holds the payload first and
            // its save stamp second.
            val cached = if (!hadValue && cache != null && userId != null && locale != null) cache.load(userId, locale) else null
            // hadValue is tested first, so a shown list wins even when the cache holds a copy.
            when {
                // A list is already shown: never wipe it on a failed refresh.
                hadValue -> refreshError = apiError
                // Showing nothing + a device copy: last-known data, marked stale.
                cached != null -> {
                    state = LoadState.Loaded(cached.first)
                    isStale = true
                    // Takes the cache's stamp, not now, so the banner tells the age of the cached
                    // copy.
                    savedAt = cached.second
                    refreshError = apiError
                }
                // Showing nothing and nothing cached: the pane renders its error splash for
                // the carried error.
                else -> state = LoadState.Failed(apiError)
            }
        }
    }

    /**
     * Shows an already-fetched payload as live data, without touching the cache.
     */
    fun show(trips: TripsPayload, savedAt: Instant = Instant.now()) {
        state = LoadState.Loaded(trips)
        isStale = false
        this.savedAt = savedAt
        refreshError = null
    }

    /**
     * What the app-level screen hands to Claim: the shown list, or null when nothing is
     * shown or the shown list is stale while [current] is set.
     */
    fun tripsForApp(current: TripsPayload?): TripsPayload? {
        val trips = state.valueOrNull ?: return null
        // For example, with isStale true and a non-null current, this returns null; if current is
        // null, the stale list is still handed on.
        val refreshFailed = isStale && current != null
        return if (refreshFailed) null else trips
    }

    /**
     * The offline banner's visibility: trips are on screen and either the device is
     * offline right now, or a refresh failed as offline and stale data is kept visible.
     */
    fun showsOfflineBanner(isOffline: Boolean): Boolean {
        if (state.valueOrNull == null) return false
        // For example, with isOffline false, isStale true and refreshError Offline, this returns
        // true; a kept live list whose refresh failed offline has isStale false, so it returns
        // false.
        return isOffline || (isStale && refreshError == ApiError.Offline)
    }

    /**
     * The Trips tab needs a reload on the next reconnect whenever it is stale or the load
     * failed offline with nothing shown.
     */
    val needsReloadWhenBackOnline: Boolean
        get() = isStale || state == LoadState.Failed(ApiError.Offline)
}
