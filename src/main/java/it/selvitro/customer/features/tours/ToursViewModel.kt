/*
 * Loads grouped tours for a starting point and language into a Compose-observed LoadState, and
 * remembers the last request key so that repeated or outdated requests are dropped. duration,
 * byPrice and theme are plain UI filter states that never trigger a fetch. Only load and reload
 * reach the network, and reload repeats the last key with force. activeTheme reads the chosen
 * theme out of whatever data is loaded.
 */
package it.selvitro.customer.features.tours

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.NearbyLoading
import it.selvitro.customer.api.TourTheme
import it.selvitro.customer.api.ToursGrouped
import it.selvitro.customer.features.system.LoadState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tour raggruppati con filtri per durata, prezzo e tema.
 * Cambiare il tema non ricarica i dati.
 */
class ToursViewModel(private val api: () -> NearbyLoading) : ViewModel() {
    var state: LoadState<ToursGrouped> by mutableStateOf(LoadState.Idle)
        private set
    /** Impostato quando il backend risponde 404 o con dati non decodificabili. */
    var legacy by mutableStateOf(false)
        private set

    var duration by mutableStateOf(DurationFilter.ALL)
    var byPrice by mutableStateOf(false)
    /** Filtro per tema, `null` se nessun tema è scelto. */
    var theme by mutableStateOf<String?>(null)

    /** Ultima richiesta (from, lingua): i risultati di richieste superate vengono scartati. */
    private var key: Pair<String?, String>? = null
    private var job: Job? = null

    fun load(from: String?, language: String, force: Boolean = false) {
        val tag = from to language
        // stessa richiesta già in corso o già caricata: nessun refetch
        if (!force && key == tag && (job?.isActive == true || state is LoadState.Loaded)) return
        key = tag
        job?.cancel()
        // Data that is already loaded stays visible during a refresh, so only a first load or a
        // load after a failure shows Loading.
        if (state !is LoadState.Loaded) state = LoadState.Loading
        job = viewModelScope.launch {
            try {
                val loaded = api().toursGrouped(from)
                // A newer load may have replaced key while this one was waiting, and in that case
                // this result is discarded.
                if (key != tag) return@launch
                legacy = false
                state = LoadState.Loaded(loaded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError.NotFound) {
                // NotFound and Decoding only set legacy, and state keeps whatever it held before,
                // for example Loading.
                if (key != tag) return@launch
                legacy = true
            } catch (e: ApiError.Decoding) {
                if (key != tag) return@launch
                legacy = true
            } catch (e: Exception) {
                if (key != tag) return@launch
                // Exceptions that are not ApiError are reported as Server(-1).
                state = LoadState.Failed(e as? ApiError ?: ApiError.Server(-1))
            }
        }
    }

    /** Il tema attivo, `null` se i dati non sono caricati. */
    val activeTheme: TourTheme?
        get() = (state as? LoadState.Loaded)?.value?.theme(theme)

    fun reload() {
        // Does nothing before the first load, because no key exists yet.
        val tag = key ?: return
        load(tag.first, tag.second, force = true)
    }
}
