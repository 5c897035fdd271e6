/*
 * Holds the explore home screen's load state as Compose state and moves it from Idle or Failed
 * through Loading to Loaded or Failed, with a cache fallback. Alongside the state it records
 * staleness, the locale of the shown payload and any refresh error, and reset clears all four. The
 * offline helpers read these values, and the companion functions turn a loaded payload into
 * gallery and Popular rows.
 */
package it.selvitro.customer.features.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.HomeLoading
import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.getValueOrNull

import java.util.concurrent.CancellationException

class ExploreHomeModel {
  /**
   * Locale of the payload on screen, set on a network success or a cache fallback and left
   * unchanged when a load fails.
   */
  var loadedLocale: String? = null
    private set

  /** Set when a refresh failed while content (fresh or cached) stayed on screen. */
  var refreshError: ApiError? = null
    private set

  var state: LoadState<HomePayload> by mutableStateOf<LoadState<HomePayload>>(LoadState.Idle)
    private set

  /** True while the content on screen came from the cache rather than the network. */
  var isStale: Boolean by mutableStateOf(false)
    private set

  /**
   * Loads the home payload. With content already on screen a failure only records
   * [refreshError]; otherwise it falls back to the cache, and only then to
   * [LoadState.Failed].
   */
  suspend fun load(loader: HomeLoading, cache: HomeCache?, locale: String) {
    // Captured before state may become Loading; it decides below whether a failure keeps the
    // current content.
    val hadContent = state.getValueOrNull() != null
    refreshError = null
    // A Loaded state stays on screen during a refresh instead of being replaced by Loading.
    if (state is LoadState.Idle || state is LoadState.Failed) {
      state = LoadState.Loading
    }
    try {
      val payload = loader.home()
      state = LoadState.Loaded(payload)
      loadedLocale = locale
      if (isStale) isStale = false
      cache?.save(payload, locale)
    } catch (e: CancellationException) {
      // Cancellation undoes only the Loading set above and is rethrown so the coroutine still
      // ends.
      if (state is LoadState.Loading) state = LoadState.Idle
      throw e
    } catch (e: Exception) {
      // Exceptions that are not ApiError are reported as a server error with code -1.
      val error = e as? ApiError ?: ApiError.Server(-1)
      if (hadContent) {
        refreshError = error
        return
      }
      // The cache is read only when nothing was on screen, and even then the network error is kept
      // in refreshError.
      val cached = cache?.load(locale)
      if (cached != null) {
        state = LoadState.Loaded(cached)
        loadedLocale = locale
        isStale = true
        refreshError = error
      } else {
        state = LoadState.Failed(error)
      }
    }
  }

  fun reset() {
    state = LoadState.Idle
    isStale = false
    refreshError = null
    loadedLocale = null
  }

  fun offlineLook(isOffline: Boolean): OfflineLook {
    if (isOffline && state.getValueOrNull() != null) {
      // Cached content gets the saved-content look and fresh content only a banner; with no
      // content the look stays ONLINE even when offline.
      return if (isStale) OfflineLook.SAVED_CONTENT else OfflineLook.BANNER
    }
    return OfflineLook.ONLINE
  }

  /**
   * True when cached content or an offline failure is showing, either of which a later network
   * load can replace.
   */
  val needsReloadWhenBackOnline: Boolean
    get() = isStale || state == LoadState.Failed(ApiError.Offline)

  companion object {

    /** One gallery per vertical, each filtered from its home slice; empty galleries are dropped. */
    fun galleries(home: HomePayload): List<HomeGallery> =
      HomeGallery.Vertical.entries.map { vertical ->
        when (vertical) {
          HomeGallery.Vertical.BOATS ->
            HomeGallery(vertical, home.boats.filter { it.kind == ProductKind.BOAT })
          HomeGallery.Vertical.STAYS ->
            HomeGallery(vertical, home.featuredStays.filter { it.kind == ProductKind.STAY })
          HomeGallery.Vertical.SCOOTERS ->
            HomeGallery(vertical, home.scooters.filter { CategorySource.accepts(ExploreCategory.SCOOTERS, it) })
          HomeGallery.Vertical.CARS ->
            HomeGallery(vertical, home.cars.filter { CategorySource.accepts(ExploreCategory.CARS, it) })
          HomeGallery.Vertical.EXPERIENCES ->
            HomeGallery(vertical, home.popular.filter { it.kind == ProductKind.TOUR })
          HomeGallery.Vertical.SERVICES ->
            HomeGallery(vertical, home.services.filter { it.kind == ProductKind.SERVICE })
        }
      }.filterNot { it.isEmpty }

    /**
     * The Popular row: popular products interleaved with transfer routes, one of
     * each per position while both lists last.
     */
    fun popularRow(home: HomePayload, products: Int = 4, transfers: Int = 0): List<PopularItem> {
      val prods = home.popular.take(products).map { PopularItem.Product(it) }
      val trans = home.transfers.take(transfers).map { PopularItem.Transfer(it) }
      // For example, 4 products and 2 transfers give P0, T0, P1, T1, P2, P3; with the default of
      // zero transfers the row is just the first four products.
      return (0 until maxOf(prods.size, trans.size)).flatMap { i ->
        listOfNotNull(prods.getOrNull(i), trans.getOrNull(i))
      }
    }
  }
}
