/*
 * Starts DealsModel loads in viewModelScope, keeping at most one running job.
 */
package it.selvitro.customer.features.deals

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.customer.app.AppGraph

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads the deals, once per locale.
 */
class DealsViewModel(private val graph: AppGraph) : ViewModel() {
    val model = DealsModel()

    private var job: kotlinx.coroutines.Job? = null

    /** Locale of the load underway, or of the last one started. */
    private var jobLocale: String? = null

    /** Idempotent per locale: a load already running for the same locale is
     *  kept, one for another locale is cancelled and replaced.
     */
    fun load(locale: String) {
        // A finished job does not block a new call. DealsModel then skips the request itself if
        // this locale is already loaded.
        if (job?.isActive == true) {
            if (jobLocale == locale) return
            // DealsModel's generation check keeps the cancelled job's outcome from overwriting the
            // new load.
            job?.cancel()
        }
        jobLocale = locale
        job = viewModelScope.launch { model.load(graph.dealsLoader, locale) }
    }
}
