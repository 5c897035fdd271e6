/*
 * Holds the Compose-observable state of the boat-tours category and drives its three reads: a base
 * card list, a port-dependent boats payload and the selected port's routes. load() runs them
 * together inside coroutineScope, while select() and retryBoats() re-run only the boats and routes
 * slices. Two counters, generation for boats and routesGeneration for routes, let each read write
 * only if no newer read of its kind began while it was suspended. cards() combines the base list
 * with the boats through CategorySource.merge and the given sort. cards() stays empty until load()
 * has loaded the base list.
 */
package it.selvitro.customer.features.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.BoatRouteSummary
import it.selvitro.customer.api.BoatRoutesLoading
import it.selvitro.customer.api.BoatsLoading
import it.selvitro.customer.api.BoatsPayload
import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.api.NearPort
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.getValueOrNull
import it.selvitro.customer.features.system.loadStateOf

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The state behind the Boat-tours category: the base category list, the port-aware boats
 * list and the selected port's bookable routes.
 *
 * Race rules:
 * - A generation guard: a completing older boats read can never overwrite a newer one.
 * - Routes are fetched for the SELECTED port, independently of the boats load, and cleared
 *   synchronously when a selection changes to a different port.
 */
class BoatCategoryModel(
    private val base: suspend () -> List<ProductCard>,
    private val boats: BoatsLoading,
    initialPort: String? = null,
    /** Boat-tours flag: false runs the model without boats/ports so the merge is identity */
    val showsBoats: Boolean = true,
    /**
     * Route loading: when provided, picking a port also loads that port's bookable routes.
     */
    private val routes: BoatRoutesLoading? = null,
    /**
     * Near-me browse: when set and no port is picked yet, boats first load with no port
     * param and the port list comes from that response's `ports`.
     * Null keeps the fixed-port behavior ([initialPort] stays authoritative).
     */
    val near: String? = null,
) {
    /** The selected departure port; null until one is known */
    var port by mutableStateOf<String?>(if (showsBoats) initialPort else null)
        private set
    var baseState by mutableStateOf<LoadState<List<ProductCard>>>(LoadState.Idle)
        private set
    /**
     * Kept private and exposed only through boatsList, boatsError and loading.
     */
    private var boatsState by mutableStateOf<LoadState<BoatsPayload>>(LoadState.Idle)
    /** Departures from the latest boats response that had any */
    var departures by mutableStateOf<List<BoatsPayload.Departure>>(emptyList())
        private set
    /** Generation guard for the boats reads; the route read below carries its own */
    private var generation = 0

    /**
     * Empty while boats are idle, loading or failed. Also empty when showsBoats is false, since
     * load, select and retryBoats never start a boats read then.
     */
    val boatsList: List<ProductCard> get() = boatsState.getValueOrNull()?.boats ?: emptyList()

    /** null unless the boats load failed */
    val boatsError: ApiError? get() = if (!showsBoats) null else (boatsState as? LoadState.Failed)?.error
    /** True while the base list, or the boats list when shown, is still outstanding */
    val loading: Boolean get() = when (baseState) {
        // Idle counts as loading, so this is true before the first load() call. A failed base
        // reports false even if boats are still pending.
        LoadState.Idle, LoadState.Loading -> true
        is LoadState.Failed -> false
        is LoadState.Loaded -> showsBoats && (boatsState == LoadState.Idle || boatsState == LoadState.Loading)
    }

    /**
     * Loads the base list and the boats concurrently and suspends until both, and the
     * routes, have settled. In near-me browse without a port, the boats slot runs the
     * port-discovery read instead, which loads the routes itself once a port is picked.
     */
    suspend fun load() {
        if (baseState is LoadState.Idle || baseState is LoadState.Failed) baseState = LoadState.Loading
        // Decided once, before either read starts. For example, with near set and port null, the
        // boats slot runs loadNear and the routes slot does nothing.
        val discovery = showsBoats && near != null && port == null
        coroutineScope {
            // Launched first so both reads run concurrently; on the discovery turn the
            // boats job is the discovery job (port unknown until it lands)
            val boatsJob = async { if (discovery) loadNear() else if (showsBoats) loadBoats() }
            // Parallel with boats; skipped on the discovery turn
            val routesJob = async { if (showsBoats && !discovery) loadRoutes() }
            // The base read runs in this coroutine while the two async jobs proceed, so all three
            // reads overlap.
            baseState = loadStateOf { base() }
            // load returns only after both jobs settle. loadBoats and loadRoutes catch their own
            // non-cancellation failures.
            boatsJob.await()
            routesJob.await()
        }
    }

    /**
     * Near-me browse: one read with no port param, returning boats plus the `ports` list
     * for the selector. When a port comes back, the first one is picked and its boats and
     * routes load concurrently; with no port the wide read's boats are shown as they are.
     */
    internal suspend fun loadNear() {
        // Shares its counter with loadBoats, so a later select or retry makes this read stale.
        val gen = ++generation
        boatsState = LoadState.Loading
        // Cancellation is rethrown so a cancelled scope is not recorded as a failure. Other
        // exceptions that are not ApiError are wrapped as ApiError.Server(-1).
        val payload = try { boats.boats(null, near) } catch (c: CancellationException) { throw c } catch (e: Exception) {
            if (gen == generation) boatsState = LoadState.Failed(e as? ApiError ?: ApiError.Server(-1))
            return
        }
        if (gen != generation) return // a newer boats read already started
        // An empty departures list keeps the previous departures.
        if (payload.departures.isNotEmpty()) departures = payload.departures
        // Replaced even when the response has no port list, which sets ports to null.
        ports = payload.ports
        val picked = payload.ports?.firstOrNull()?.slug
        if (picked == null) {
            // No ports: show the wide read's boats
            boatsState = LoadState.Loaded(payload)
        } else {
            // Must be set before loadBoats, which reads port for its request.
            port = picked // renders its label immediately
            // Routes and boats are independent reads for the same pick, run concurrently
            coroutineScope {
                val routesJob = async { loadRoutes() }
                // loadBoats bumps generation again. The port-specific payload, not the wide one,
                // then becomes boatsState.
                loadBoats()
                routesJob.await()
            }
        }
    }

    /** User picked a departure port — re-fetch its boats and routes */
    suspend fun select(port: String?) {
        // port is left null when boats are not shown.
        if (!showsBoats) return
        this.port = port
        // New pick: stale routes clear SYNCHRONOUSLY (loadRoutes re-fetches next), the
        // boats load runs concurrently with it
        if (portRoutes?.departure != port) portRoutes = null
        // Same concurrent boats-and-routes pair as in loadNear. Each read guards its own state
        // with its own counter.
        coroutineScope {
            val routesJob = async { loadRoutes() }
            loadBoats()
            routesJob.await()
        }
    }

    /** Category-error retry: fetch ONLY the failed slice */
    suspend fun retryBoats() {
        // Only the boats slice is retried; baseState is untouched.
        if (!showsBoats) return
        // Browse mode without a picked port retries the discovery read
        if (near != null && port == null) loadNear() else loadBoats()
    }

    internal suspend fun loadBoats() {
        val gen = ++generation
        boatsState = LoadState.Loading
        try {
            // Reads port at call time, so the request follows the latest pick.
            val payload = boats.boats(port, null)
            // Re-validate after the await: an older read never overwrites a newer one
            if (gen != generation) return
            boatsState = LoadState.Loaded(payload)
            // Departures change only when the new payload has some.
            if (payload.departures.isNotEmpty()) departures = payload.departures
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A failure from a superseded read is dropped, so it cannot mask a newer result.
            if (gen != generation) return
            boatsState = LoadState.Failed(e as? ApiError ?: ApiError.Server(-1))
        }
    }

    /**
     * Generation guard for the routes reads, so a late older read never overwrites a
     * newer pick's routes.
     */
    private var routesGeneration = 0

    /** The latest loaded routes; may still belong to an earlier port — read [visibleRoutes] */
    var portRoutes by mutableStateOf<PortRoutes?>(null)
        private set

    /**
     * The near-me port list from the last wide read; null in fixed-port mode or before
     * that read has succeeded.
     */
    var ports by mutableStateOf<List<NearPort>?>(null)
        private set

    /** A near-me port's short label from the current port list */
    fun nearPortName(slug: String): String? =
        ports?.firstOrNull { it.slug == slug }?.short

    /** Routes for the CURRENT port pick, or null */
    val visibleRoutes: PortRoutes? get() =
        portRoutes?.takeIf { it.departure == port }

    /** One port's bookable routes */
    data class PortRoutes(
        val departure: String,
        val routes: List<BoatRouteSummary>,
    )

    /**
     * Also run from load, loadNear and select.
     */
    internal suspend fun loadRoutes() {
        /**
         * Bumped even on the early return below, which invalidates any routes read still in
         * flight.
         */
        val gen = ++routesGeneration
        /**
         * The port is captured before the await, so the result is tagged with the port it was
         * fetched for. visibleRoutes hides it if the pick has since changed.
         */
        val p = port
        val routesLoading = routes
        /**
         * With no port or no routes loader, portRoutes clears immediately.
         */
        if (p == null || routesLoading == null) {
            portRoutes = null
            return
        }
        val loaded = try {
            // An empty route list is stored as null, the same as a failed lookup.
            routesLoading.boatRoutes(p).takeIf { it.isNotEmpty() }?.let { PortRoutes(p, it) }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A failed lookup leaves no routes
            null
        }
        /**
         * Only the newest routes read writes. An older one finishing late is discarded.
         */
        if (gen == routesGeneration) portRoutes = loaded
    }

    /**
     * The Boat-tours cards for [sort]: the base list merged with the boats for the current
     * port. Empty until the base list has loaded.
     */
    fun cards(sort: CategorySort): List<ProductCard> {
        // Returns empty while the base list is Idle, Loading or Failed.
        val baseCards = baseState.getValueOrNull() ?: return emptyList()
        // boatsList is empty until boats load, so the merge then receives no boats.
        val merged = if (!showsBoats) baseCards
            else CategorySource.merge(ExploreCategory.BOAT_TOURS, baseCards, boatsList, port)
        // Sorting runs after the merge, so merged boats are ordered along with the base cards.
        return sort.apply(merged)
    }

    /**
     * portName looks up a matching home destination first. With no match and slug "north-bay", the
     * fallback yields "North bay": only the first letter is upper-cased.
     */
    companion object {
        /**
         * The departure port's name: the matching home destination first, then the slug
         * with dashes as spaces and its first letter upper-cased.
         */
        fun portName(slug: String, home: HomePayload?): String =
            home?.destinations?.firstOrNull { it.slug == slug }?.name
                ?: slug.replace('-', ' ').replaceFirstChar { it.uppercaseChar() }
    }
}
