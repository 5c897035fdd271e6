/*
 * Runs one home load at a time; start, refresh and retry all go through reload. reload launches a
 * coroutine that loads the model, clears the refresh indicator, publishes the loaded home to app
 * state and may set the notice. job and jobLocale together let start notice when the locale
 * changes.
 */
package it.selvitro.customer.features.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.getValueOrNull
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The state holder for the Explore home: drives [ExploreHomeModel]'s load for a locale,
 * pull-to-refresh, retry and the notice shown when a refresh could not load.
 *
 * Only one load runs at a time; a call to [start] with a different locale than the loaded
 * or in-flight one cancels the running load and resets the model first.
 */
class ExploreHomeViewModel(private val graph: AppGraph) : ViewModel() {
    val model: ExploreHomeModel = ExploreHomeModel()

    /** Pull-to-refresh indicator state. */
    var isRefreshing: Boolean by mutableStateOf(false)
        private set

    /** Error of the last load, shown until consumed. */
    var notice: ApiError? by mutableStateOf(null)
        private set

    // The running load and the locale it was launched for.
    private var job: Job? = null
    private var jobLocale: String? = null

    fun start(locale: String) {
        // The locale of the loaded home, or else of a load still in flight.
        val current = model.loadedLocale ?: jobLocale?.takeIf { job?.isActive == true }
        // For example, with the home loaded for "it" and a call to start("en"), the old job is
        // cancelled and the model reset before the Idle check. A call with the same locale cancels
        // nothing.
        if (current != null && current != locale) {
            // Drop the old load and the content that belongs to the old locale.
            job?.cancel()
            model.reset()
        }
        // A load starts only from Idle, so repeated start calls with an unchanged locale never
        // reload a model in any other state.
        if (model.state is LoadState.Idle) reload(locale, pulled = false)
    }

    /**
     * The indicator is raised even when a load is already running; that load's finally block
     * clears it.
     */
    fun refresh(locale: String) = reload(locale, pulled = true)

    fun retry(locale: String) = reload(locale, pulled = false)

    fun consumeNotice() {
        notice = null
    }

    private fun reload(locale: String, pulled: Boolean) {
        if (pulled) isRefreshing = true
        val existing = job
        val current = existing?.isActive == true
        // While a job is active, refresh and retry only change the indicator, and jobLocale keeps
        // the locale of the running load.
        if (current) return
        val previous = job
        jobLocale = locale
        job = viewModelScope.launch {
            // A cancelled job can still be finishing. Joining it lets its finally block and model
            // writes complete before the new load touches the model.
            previous?.join()
            // Whether saved content was shown before the load started.
            val offlineFallback =
                model.offlineLook(graph.reachability.isOffline) == OfflineLook.SAVED_CONTENT
            try {
                model.load(graph.homeLoader, graph.homeCache, locale)
            } finally {
                isRefreshing = false
            }
            // Publish a loaded home to the app state.
            model.state.getValueOrNull()?.let { graph.appState.home = it }
            // The notice is set unless this load is what switched the screen to saved content. If
            // refreshError is null, an unconsumed notice is cleared.
            if (offlineFallback ||
                model.offlineLook(graph.reachability.isOffline) != OfflineLook.SAVED_CONTENT
            ) {
                notice = model.refreshError
            }
        }
    }
}
