/*
 * Holds the load state for one departure and destination pair and fetches that route page on
 * demand. Each load call cancels any earlier job, records the language, sets Loading, then
 * launches a coroutine that writes the outcome into state. The job and language fields together
 * decide whether a repeat call can be skipped. The catch block resets a cancelled, still-current
 * load to Idle.
 */
package it.selvitro.customer.features.boatroute

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.customer.api.BoatRoutePage
import it.selvitro.customer.api.BoatRoutesLoading
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.loadStateOf

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The route page's state holder: `viewModelScope` dies with the ViewModel so an abandoned screen never leaves a
 * request running.
 */
class BoatRouteViewModel(
    private val api: () -> BoatRoutesLoading,
    val departure: String,
    val destination: String,
) : ViewModel() {

  /**
   * Compose-observable and written only from this class. It stays Idle until the first load.
   */
  var state by mutableStateOf<LoadState<BoatRoutePage>>(LoadState.Idle)
    private set

  private var job: Job? = null

  /** Loaded once per language; a change of language reloads. */
  private var language: String? = null

  fun load(language: String, force: Boolean = false) {
    // Skip when the same language is already loading or loaded, unless forced.
    val inFlight = job?.isActive == true || state is LoadState.Loaded
    // A repeat call with the same language is skipped while loading or loaded. A changed language,
    // or an earlier failure with no active job, reloads.
    if (!force && this.language == language && inFlight) return
    // Cancelling first stops an older request from writing its result over the new one.
    job?.cancel()
    this.language = language
    state = LoadState.Loading
    val started = viewModelScope.launch {
      try {
        // The api factory is invoked on every load, not once at construction.
        state = loadStateOf { api().boatRoute(departure, destination) }
      } catch (cancellation: CancellationException) {
        // A cancelled load must not leave the screen spinning forever, but it must not replace a state a newer load
        // already wrote: only overwrite while this is still the in-flight job. Rethrow so viewModelScope keeps the
        // structured-concurrency contract.
        if (job == coroutineContext[Job] && state == LoadState.Loading) state = LoadState.Idle
        throw cancellation
      }
    }
    // Stored so the next load can cancel it and the catch block can check whether this coroutine
    // is still the current one.
    job = started
  }
}
