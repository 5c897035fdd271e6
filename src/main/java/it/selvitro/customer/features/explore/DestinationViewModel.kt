/*
 * Loads one destination's payload through the app graph's API and exposes progress as
 * Compose-observable load state. Each call to load records the language and origin, cancels the
 * previous job and launches a new coroutine in the view model scope. That coroutine's result
 * replaces the state.
 */
package it.selvitro.customer.features.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.customer.api.DestinationPayload
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.loadStateOf

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * View model loading the payload of one destination. A running load is cancelled before a new one
 * starts; repeated calls with the same language and `from` are ignored while a load is in flight or
 * once content is loaded, unless `force` is set.
 */
class DestinationViewModel(private val graph: AppGraph, private val slug: String) : ViewModel() {
    /**
     * Only this class writes the state; the UI reads it and recomposes on change.
     */
    var state: LoadState<DestinationPayload> by mutableStateOf(LoadState.Idle)
        private set

    /**
     * Always the most recent load's job, which the cancellation check compares against.
     */
    private var job: Job? = null
    private var language: String? = null
    private var from: String? = null

    /**
     * Leaving from out reuses the last origin, so a call that only changes language keeps the
     * earlier from.
     */
    fun load(language: String, from: String? = this.from, force: Boolean = false) {
        val running = job
        // Dedupe only while in flight, or once we already hold content.
        val runningOrLoaded = running?.isActive == true || state is LoadState.Loaded
        // Example: load("it") twice while the first is running returns early; load("en")
        // afterwards still passes because the language changed.
        if (!force && this.language == language && this.from == from && runningOrLoaded) return
        running?.cancel()
        this.language = language
        this.from = from
        // Keep already loaded content visible during a refresh; reset to Loading only when nothing is loaded.
        if (state !is LoadState.Loaded) state = LoadState.Loading
        // Storing the new job here lets an older cancelled coroutine see that it is no longer
        // current and leave the state alone.
        job = viewModelScope.launch {
            try {
                state = loadStateOf { graph.api.destination(slug, from) }
            } catch (e: CancellationException) {
                // A cancelled load that is still the current one must not leave a spinner behind.
                if (job === coroutineContext[Job] && state == LoadState.Loading) state = LoadState.Idle
                // Rethrowing keeps the coroutine cancelled instead of letting it finish normally.
                throw e
            }
        }
    }
}
