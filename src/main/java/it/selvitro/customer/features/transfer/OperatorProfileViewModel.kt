/*
 * Loads one operator's profile by slug into Compose-observable state, which moves from Idle
 * through Loading to either Loaded or Failed.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.OperatorProfile
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.features.system.LoadState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class OperatorProfileViewModel(
    private val graph: AppGraph,
    val slug: String,
) : ViewModel() {
    var state: LoadState<OperatorProfile> by mutableStateOf(LoadState.Idle)
        private set

    fun load() {
        // A call made while a request is in flight is ignored rather than starting a second
        // request.
        if (state is LoadState.Loading) return
        viewModelScope.launch {
            state = LoadState.Loading
            state = try {
                LoadState.Loaded(graph.transferLive.operatorProfile(slug))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any exception that is not an ApiError is reported as a server error with code
                // -1, so Failed always holds an ApiError.
                LoadState.Failed(error as? ApiError ?: ApiError.Server(-1))
            }
        }
    }
}
