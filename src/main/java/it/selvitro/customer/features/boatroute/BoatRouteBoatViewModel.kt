/*
 * Loads one boat's route payload for a fixed departure, destination and slug, tracks the chosen
 * duration, and on demand turns the catalog product detail into a booking model. load must run
 * first: prepareRequest does nothing without a loaded payload, and selectedDuration is derived
 * from state plus durationKey. The language passed to load also keys the cached product detail.
 * requestFailed stays true until consumeRequestFailure clears it.
 */
package it.selvitro.customer.features.boatroute

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.customer.api.BoatOption
import it.selvitro.customer.api.BoatRouteBoatPayload
import it.selvitro.customer.api.BoatRouteDuration
import it.selvitro.customer.api.BoatRoutePage
import it.selvitro.customer.api.BoatRoutesLoading
import it.selvitro.customer.api.CatalogLoading
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.features.product.BoatBookingModel
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.getValueOrNull
import it.selvitro.customer.features.system.loadStateOf

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * ViewModel for route-specific boat product pages, owning duration choice and
 * request preparation for this one departure/destination context.
 */
class BoatRouteBoatViewModel(
    private val routes: () -> BoatRoutesLoading,
    private val catalog: () -> CatalogLoading,
    val departure: String,
    val destination: String,
    val boatSlug: String,
    private val saved: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /** Route-loaded boat payload. */
    var state by mutableStateOf<LoadState<BoatRouteBoatPayload>>(LoadState.Idle)
        private set

    /** Selected duration key, restored from saved state. */
    var durationKey by mutableStateOf(saved.get<String>(KEY_DURATION))
        private set

    /** Fetched booking model and request submission state. */
    var booking by mutableStateOf<BoatBookingModel?>(null)
        private set
    var preparing by mutableStateOf(false)
        private set
    var requestFailed by mutableStateOf(false)
        private set

    /**
     * Holds only the most recent load coroutine, so a cancelled older job can tell it has been
     * superseded.
     */
    private var job: Job? = null
    private var language: String? = null
    /**
     * Caches the detail together with the language it was fetched for; a different language forces
     * a fresh fetch.
     */
    private var detail: Pair<String, ProductDetail>? = null

    /** Currently selected route price option. */
    val selectedDuration: BoatRouteDuration?
        get() = state.getValueOrNull()?.let { BoatRoutePresentation.selectedDuration(it.boat, durationKey) }

    /** Load the route boat; skipped for the same language while loading or loaded, unless forced. */
    fun load(language: String, force: Boolean = false) {
        // A live job or a Loaded state both count as active; any other state with no running job
        // lets the same language load again.
        val active = job?.isActive == true || state is LoadState.Loaded
        if (!force && this.language == language && active) return
        // Cancelling the previous load stops it from later overwriting the state of this newer
        // one.
        job?.cancel()
        this.language = language
        state = LoadState.Loading
        job = viewModelScope.launch {
            try {
                state = loadStateOf { routes().boatRouteBoat(departure, destination, boatSlug) }
            } catch (error: CancellationException) {
                // Only the current job resets Loading to Idle; a job replaced by a newer load sees
                // job pointing elsewhere and leaves the newer Loading untouched. Rethrowing keeps
                // cancellation propagating.
                if (job === coroutineContext[Job] && state == LoadState.Loading) state = LoadState.Idle
                throw error
            }
        }
    }

    /** Select and persist one route duration/price. */
    fun selectDuration(key: String) {
        durationKey = key
        // Writing to the SavedStateHandle lets the choice survive recreation, since durationKey is
        // read back from it at construction.
        saved[KEY_DURATION] = key
    }

    /** Port injected into the catalog product query. */
    fun port(page: BoatRoutePage): String = page.departure.locationSlug ?: departure

    /** Fetch the product detail (cached per language), build the booking model for the chosen duration and call onReady. */
    fun prepareRequest(onReady: () -> Unit) {
        val payload = state.getValueOrNull() ?: return
        // Set synchronously before launch, preparing blocks repeated taps from starting parallel
        // fetches.
        if (preparing) return
        val locale = language.orEmpty()
        preparing = true
        viewModelScope.launch {
            try {
                // The cache is used only when its language matches; otherwise the product is
                // fetched with the route's port and stored for next time.
                val loaded = detail?.takeIf { it.first == locale }?.second
                    ?: catalog().product(ProductKind.BOAT, payload.boat.slug, null, port(payload.page))
                        .also { detail = locale to it }
                // With no selected duration the price id is null, and the option lookup gets that
                // null.
                val option: BoatOption? = BoatRoutePresentation.option(loaded, selectedDuration?.priceId)
                val prepared = BoatBookingModel.forProduct(loaded, option?.id)
                // A null booking model is reported as a failure, and onReady runs only after
                // booking holds the new model.
                if (prepared == null) requestFailed = true else {
                    booking = prepared
                    onReady()
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it is not counted as a request failure.
                throw error
            } catch (_: Exception) {
                requestFailed = true
            } finally {
                // Runs on success, failure and cancellation alike, so preparing never stays stuck
                // at true.
                preparing = false
            }
        }
    }

    /** Clear one consumed request-preparation failure. */
    fun consumeRequestFailure() { requestFailed = false }

    private companion object { const val KEY_DURATION = "boatRoute.duration" }
}
