/*
 * Loads one legal document through a client taken fresh from the api factory and exposes the
 * result as Compose-observable LoadState. ensureLoaded skips the fetch when the same locale is
 * already loading or loaded. Each new load cancels the previous job, so only the latest request
 * writes state.
 */
package it.selvitro.customer.features.legal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.api.LegalDocument
import it.selvitro.customer.api.LegalLoading
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.loadStateOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LegalViewModel(
    private val api: () -> LegalLoading,
    private val doc: String,
) : ViewModel() {
    var state: LoadState<LegalDocument> by mutableStateOf(LoadState.Idle)
        private set

    private var job: Job? = null
    private var loadedLocale: String? = null

    fun ensureLoaded(locale: String) {
        // A matching locale alone is not enough: once a cancelled job has reset state to Idle, the
        // same locale starts a new load.
        if (locale == loadedLocale && state !is LoadState.Idle) return
        loadedLocale = locale
        load()
    }

    fun load() {
        // Cancelling first stops an older response from overwriting the newer request's result.
        job?.cancel()
        state = LoadState.Loading
        job = viewModelScope.launch {
            try {
                state = loadStateOf { api().legalDocument(doc) }
            } catch (t: CancellationException) {
                // Only reset a Loading state left by this job itself, then re-throw.
                if (job === coroutineContext[Job] && state is LoadState.Loading) state = LoadState.Idle
                // Re-throwing keeps the coroutine cancelled instead of letting it complete
                // normally.
                throw t
            }
        }
    }
}
