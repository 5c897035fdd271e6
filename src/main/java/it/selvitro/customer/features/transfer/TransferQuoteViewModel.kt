/*
 * Runs a transfer quote form: it loads the location list, applies a one-time preset from the graph
 * once locations have arrived, and fetches operator previews and add-on catalogs as the route
 * changes. Form values live in the TransferQuoteModel, and the Compose state fields hold what the
 * screen observes. Location loading is tracked through one replaceable job, so that awaitLocations
 * can follow retries and locale reloads. Preview and add-on fetches are keyed by strings built
 * from the form. A new key cancels the earlier job, and a preview answer is kept only while its
 * key is still current.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.api.TransferAddonsCatalog
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.api.TransferOperators
import it.selvitro.customer.app.AppGraph
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the [TransferQuoteModel] and the flow's dialog/sheet state.
 */
class TransferQuoteViewModel(
    private val graph: AppGraph,
    private val presetFrom: String?,
    private val presetTo: String?,
) : ViewModel() {
    /** The preset this flow was opened with, taken from the graph once at
     *  construction. */
    private val preset: TransferPreset? = graph.takeTransferPreset()

    /**
     * The preset's daysAhead is passed to the model, or 15 when there is no preset or it gives
     * none.
     */
    val model = TransferQuoteModel(preset?.daysAhead ?: 15)

    /** The field sheet currently open, if any. */
    var picking by mutableStateOf<TransferSide?>(null)

    /** Outcome of the last submission, held until the screen consumes it. */
    var outcome by mutableStateOf<QuoteOutcome?>(null)
        private set

    /** Last locale the location list was loaded for. */
    private var locale = graph.appState.locale

    /**
     * previewKey is the key of the most recent preview request. A repeated call with the same key
     * is skipped, and a finished fetch is discarded unless its key still matches.
     */
    private var previewJob: Job? = null
    private var previewKey: String? = null

    /** Operators offered for the chosen route and slot; null while not
     *  loaded, without a valid route, or when the fetch failed. */
    var preview by mutableStateOf<TransferOperators?>(null)
        private set

    /** The add-ons offered for the chosen route. Null = not loaded yet or
     *  the fetch failed. */
    var addons by mutableStateOf<TransferAddonsCatalog?>(null)
        private set

    /** Which add-on editor is open. */
    enum class AddonEditor { STOP, SECOND_PICKUP, DISPOSAL, SEATS, BULKY, SIGN, FLIGHT }

    /** The add-on editor currently open, if any. */
    var editor by mutableStateOf<AddonEditor?>(null)

    /**
     * addonsKey skips reloads for an unchanged route, passenger count and luggage. addonsRoute
     * keeps the last from/to pair, so a route change can be told apart from a passenger or luggage
     * change.
     */
    private var addonsJob: Job? = null
    private var addonsKey: String? = null
    private var addonsRoute: Pair<String, String>? = null

    /**
     * retryLocations and syncLocale replace this job, and awaitLocations reads it again after each
     * join.
     */
    private var locationsJob: Job? = null

    /**
     * The preset is applied only after the locations have loaded. That way the sides filled from
     * slugs are set before the picker opens and before canQuote is checked.
     */
    init {
        locationsJob = loadLocations()
        viewModelScope.launch {
            awaitLocations()
            val preset = preset ?: return@launch
            preset.pax?.let { model.pax = it }
            preset.largeLuggage?.let { model.largeLuggage = it }
            preset.time?.let { model.setPickupTime(it) }
            // Opens the picker on the side the preset names.
            preset.pick?.let { picking = it }
            // Submits only when the preset asks for it and the form can quote.
            if (preset.submits && model.canQuote) submit()
        }
    }

    private fun loadLocations(): Job = viewModelScope.launch {
        // Preset slugs are resolved against the freshly loaded list. A slug not in the list leaves
        // that side null.
        model.loadLocations(graph.api, locale)
        // Preset slugs only fill a side that is still empty.
        if (model.from == null) presetFrom?.let { slug -> model.from = model.locations.find { it.slug == slug } }
        if (model.to == null) presetTo?.let { slug -> model.to = model.locations.find { it.slug == slug } }
    }

    /** Waits for whatever is loading to land, following retries and locale
     *  reloads. */
    private suspend fun awaitLocations() {
        // If the job is replaced during the join, the loop joins the new one. For example, init
        // joins job A, then syncLocale cancels A and starts B; the join of A returns, A is no
        // longer locationsJob, so B is joined.
        do {
            val job = locationsJob ?: return
            job.join()
        } while (job != locationsJob)
    }

    /** Load or retry the locations. No-op while already loading. */
    fun retryLocations() {
        // A job that has completed, failed or been cancelled is not active, so it can be
        // restarted.
        if (locationsJob?.isActive == true) return
        locationsJob = loadLocations()
    }

    /** Reloads the locations for the new locale, cancelling any load still
     *  in flight. */
    fun syncLocale(newLocale: String) {
        if (newLocale == locale) return
        locale = newLocale
        locationsJob?.cancel()
        locationsJob = loadLocations()
    }

    /** A place was chosen in the picker the customer just used. */
    fun choose(location: TransferLocation, side: TransferSide) {
        when (side) {
            TransferSide.FROM -> model.from = location
            else -> model.to = location
        }
        picking = null
    }

    /** Shows the drivers outcome once the form yields a snapshot. No-op while
     *  an outcome is pending or the form is incomplete. */
    fun submit() {
        // A pending outcome blocks resubmission until consumeOutcome clears it.
        if (outcome != null) return
        if (model.snapshot() == null) return
        outcome = QuoteOutcome.DRIVERS
    }

    /** Clears the outcome once the screen has consumed it. */
    fun consumeOutcome() {
        outcome = null
    }

    /** Fetches the operators for the selected route, slot, passengers and
     *  luggage. Clears the preview without a valid route; debounced, and an
     *  answer for a key that has since been replaced is dropped. */
    fun loadPreview() {
        val from = model.from?.slug
        val to = model.to?.slug
        if (from == null || to == null || from == to) {
            previewKey = null
            preview = null
            previewJob?.cancel()
            return
        }
        val luggage = if (model.largeLuggage) "large" else "cabin"
        // For slugs a and b, two passengers and large luggage, the key is
        // a>b:<date>:<time>:2:large. Any change to a field makes a new key.
        val key = "$from>$to:${model.dateString}:${model.timeString}:${model.pax}:$luggage"
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            // A newer call within 350 ms cancels this job during the delay, so only the last
            // request in a burst reaches the network.
            delay(350)
            val fetched = try {
                graph.transferLive.transferOperators(
                    from, to, model.dateString, model.timeString, model.pax, luggage,
                )
            } catch (up: CancellationException) {
                // Cancellation is rethrown so that a cancelled job ends instead of writing null
                // into the preview.
                throw up
            } catch (_: Exception) {
                // A failed fetch leaves the preview empty.
                null
            }
            if (previewKey == key) preview = fetched
        }
    }

    /** Loads the add-ons for the chosen route, passengers and luggage. No-op
     *  without a valid route or when the same key is already loaded. */
    fun loadAddons() {
        val from = model.from?.slug
        val to = model.to?.slug
        // Unlike loadPreview, an invalid route leaves the current add-ons and key untouched.
        if (from == null || to == null || from == to) return
        val route = from to to
        val pax = model.pax
        val luggage = if (model.largeLuggage) "large" else "cabin"
        val key = "$from>$to:$pax:$luggage"
        if (key == addonsKey) return
        // A new route drops the chosen stop; otherwise the guide price is
        // cleared until the catalog confirms it.
        if (addonsRoute != null && addonsRoute != route) {
            if (model.extras.stop != null) model.extras = model.extras.copy(stop = null)
        } else {
            // This branch also runs on the first load, when addonsRoute is still null.
            withGuidePrice(null)
        }
        addonsRoute = route
        addonsKey = key
        // Setting addons to null marks the catalog as not loaded while the fetch runs.
        addons = null
        addonsJob?.cancel()
        addonsJob = viewModelScope.launch {
            val fetched = try {
                graph.transferLive.transferAddons(from, to, pax, luggage)
            } catch (up: CancellationException) {
                throw up
            } catch (_: Exception) {
                // A failed load leaves the add-ons empty and lets the same key load again.
                if (addonsKey == key) addonsKey = null
                null
            }
            // A failed fetch stores null here, and syncGuidePrice runs only on a successful
            // catalog.
            addons = fetched
            fetched?.let { syncGuidePrice(it) }
        }
    }

    /** Re-prices the chosen guide from the catalog, dropping it when the
     *  catalog no longer offers that guide at the chosen stop. */
    private fun syncGuidePrice(catalog: TransferAddonsCatalog) {
        val stop = model.extras.stop ?: return
        val guide = stop.guide ?: return
        // The guide is kept only if the catalog has a stop with the same stopKey whose guide has
        // the same slug. A differing slug or a missing stop sets the guide to null. Otherwise the
        // guide takes the catalog's price.
        val offered = catalog.stops.find { it.key == stop.stopKey }?.guide?.takeIf { it.slug == guide.slug }
        model.extras = model.extras.copy(stop = stop.copy(
            guide = if (offered != null) guide.copy(price = offered.price) else null,
        ))
    }

    /**
     * Sets the price on the chosen guide, or does nothing when there is no stop or no guide.
     * loadAddons passes null, so the price stays empty until syncGuidePrice fills it.
     */
    private fun withGuidePrice(price: Double?) {
        val stop = model.extras.stop ?: return
        val guide = stop.guide ?: return
        model.extras = model.extras.copy(stop = stop.copy(guide = guide.copy(price = price)))
    }
}
