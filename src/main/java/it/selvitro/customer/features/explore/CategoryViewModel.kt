/*
 * Holds the UI state for one explore category: a BoatCategoryModel for its cards and boat list,
 * plus a separate rentals-near fetch for rental categories. load builds a fresh model for each
 * language and near value and launches its load, while selectPort and retryBoats act on whichever
 * model is current when they are called. Each model's loadBoats step fetches the home payload and
 * cards through CategoryLoader and writes the payload into the shared app state when the locales
 * match. It writes into home only while that model is still current.
 */
package it.selvitro.customer.features.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.BoatRoutesLoading
import it.selvitro.customer.api.BoatsLoading
import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.RentalsNearPayload
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.features.system.LoadState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Per-category state holder: owns the category's own [BoatCategoryModel],
 * loads it per language, shares the fetched home payload into the app state
 * when the language matches the app's, and exposes the active sort.
 */
class CategoryViewModel(
    private val graph: AppGraph,
    val category: ExploreCategory,
    initialPort: String? = null,
) : ViewModel() {
    /**
     * Starts with an empty locale and no loaded data; load replaces the whole instance rather than
     * mutating it.
     */
    var model by mutableStateOf(newModel("", initialPort))
        private set
    var sort by mutableStateOf(CategorySort.POPULAR)
    /** The home payload loaded alongside this category's cards. */
    var home by mutableStateOf<HomePayload?>(null)
        private set
    var rentals by mutableStateOf<LoadState<RentalsNearPayload>>(LoadState.Idle)
        private set
    var rentalFilter by mutableStateOf<RentalFilter>(RentalFilter.Near)

    /** The base load state of the current model. */
    val state: LoadState<List<ProductCard>> get() = model.baseState

    /** The current model's cards sorted by [sort]. */
    val sorted: List<ProductCard> get() = model.cards(sort)

    // Tracked so that a change of `near` rebuilds the model.
    private var near: String? = null
    /**
     * Stays false until the first load, so that first call records near without counting as a
     * change that drops the port.
     */
    private var nearKnown = false

    private var loadedLocale: String? = null
    private var job: Job? = null
    private var boatsJob: Job? = null

    fun load(language: String, force: Boolean = false, near: String? = this.near) {
        // `near` applies to boat categories only.
        val categoryNear = if (category == ExploreCategory.BOAT_TOURS) near else null
        // A `near` change must rebuild the model, which is created with the old value.
        val nearChanged = nearKnown && categoryNear != this.near
        // Skips when the same language is already loading or loaded and near is unchanged; for
        // example, calling load("it") twice leaves the first job running.
        if (!force && loadedLocale == language && (job?.isActive == true || model.baseState is LoadState.Loaded) && !nearChanged) return
        // Both jobs belong to the model about to be replaced, so neither may keep running against
        // it.
        job?.cancel()
        boatsJob?.cancel()
        loadedLocale = language
        this.near = categoryNear
        nearKnown = true
        // A `near` change drops the selected port; otherwise the current port is kept.
        val m = newModel(language, port = if (nearChanged) null else model.port)
        model = m
        job = viewModelScope.launch { m.load() }
    }

    /** Re-scans the boat list at [port] on the current model. */
    fun selectPort(port: String?) {
        if (port == model.port) return
        // Captured so the launched selection runs on this instance even if load swaps model before
        // it finishes.
        val m = model
        boatsJob = viewModelScope.launch { m.select(port) }
    }

    /**
     * Fetches the rentals near [near] for the rental categories; other
     * categories are untouched. Refetches only when the [language]/[near] key
     * changes, the previous fetch neither runs nor succeeded, or [force] is set.
     * A new [near] resets the filter to Near.
     */
    fun loadRentals(language: String, near: String?, force: Boolean = false) {
        // Categories without a rental kind never touch rentals or rentalFilter.
        val kind = category.rentalKind ?: return
        val key = language to near
        if (!force && key == rentalsKey) {
            if (rentalsJob?.isActive == true || rentals is LoadState.Loaded) return
        }
        // On the first call rentalsKey is null, so the filter resets only when near is non-null.
        if (rentalsKey?.second != near) rentalFilter = RentalFilter.Near
        rentalsKey = key
        rentalsJob?.cancel()
        rentals = LoadState.Loading
        rentalsJob = viewModelScope.launch {
            val next = try {
                LoadState.Loaded(graph.api.rentalsNear(kind, near))
            } catch (c: CancellationException) {
                // Rethrown so a cancelled fetch is not recorded as Failed.
                throw c
            } catch (e: Exception) {
                // Any non-ApiError failure is reported as ApiError.Decoding.
                LoadState.Failed(e as? ApiError ?: ApiError.Decoding)
            }
            // Ignore results of a superseded request.
            if (rentalsKey == key) rentals = next
        }
    }

    /** Retries the boat list on the current model. */
    fun retryBoats() {
        val m = model
        boatsJob = viewModelScope.launch { m.retryBoats() }
    }

    private fun newModel(locale: String, port: String?): BoatCategoryModel {
        // lateinit lets the loadBoats lambda compare model with the instance it belongs to before
        // that instance exists.
        lateinit var fresh: BoatCategoryModel
        val loader = object : BoatsLoading {
            override suspend fun boats(departure: String) = graph.api.boats(departure)
            override suspend fun boats(departure: String?, near: String?) = graph.api.boats(departure, near)
        }
        val isBoats = category == ExploreCategory.BOAT_TOURS
        val routes = object : BoatRoutesLoading {
            override suspend fun boatRoutes(departure: String) =
                graph.api.boatRoutes(departure)
            override suspend fun boatRoute(departure: String, destination: String) =
                graph.api.boatRoute(departure, destination)
            override suspend fun boatRouteBoat(departure: String, destination: String, boat: String) =
                graph.api.boatRouteBoat(departure, destination, boat)
        }
        // The home and app-state writes happen inside loadBoats, so they run on every load or
        // retry of this model.
        fresh = BoatCategoryModel(
            base = {
                val (homePayload, boats) = CategoryLoader.load(category, locale, graph.appState.home, graph.homeLoader, graph.api)
                // The shared home is updated only for the app's current language.
                if (graph.appState.locale == locale) graph.appState.home = homePayload
                // Publish `home` only while this instance is current.
                if (model === fresh) home = homePayload
                boats
            },
            boats = loader,
            initialPort = port,
            showsBoats = isBoats,
            routes = routes,
            near = near,
        )
        return fresh
    }

    /**
     * Pairs language with near; a new near alone, with the same language, counts as a new key.
     */
    private var rentalsKey: Pair<String, String?>? = null
    private var rentalsJob: Job? = null
}
