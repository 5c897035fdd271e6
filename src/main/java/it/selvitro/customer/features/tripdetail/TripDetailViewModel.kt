/*
 * Backs a trip or reservation detail screen with Compose-observable state that is changed only
 * through its methods. load fetches the detail and, only after a successful fetch, adds an
 * optional rental contract and suggestions. The chat, deposit-payment and fleet-request actions
 * each require a loaded detail or an open request, and each guards against re-entry with its own
 * busy flag. Each action reports its outcome through a field that the screen clears again with a
 * consume or close call.
 */
package it.selvitro.customer.features.tripdetail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.RentalContractApi
import it.selvitro.customer.api.RentalContractView
import it.selvitro.customer.api.TripDetail
import it.selvitro.customer.api.TripDetailApi
import it.selvitro.customer.api.TripSuggestions
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.loadStateOf
import it.selvitro.customer.payments.DepositFlowResult
import it.selvitro.customer.payments.PaymentLauncher

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the state for one trip or reservation detail screen.
 *
 * Surfaces the detail, the available suggestions, the resolved operator
 * thread for the "contact the operator" entry, and any fleet request the
 * customer starts from the screen.
 *
 * A failed load keeps whatever was last loaded.
 *
 * @param api The trip detail endpoint, or null when there is none.
 * @param ref The reservation identifier this screen shows.
 * @param leg The leg sent to the backend together with [ref].
 */
class TripDetailViewModel(
    private val api: TripDetailApi?,
    val ref: String,
    val leg: String?,
    /**
     * The rental-contract endpoint; null keeps the contract controls hidden.
     */
    private val rentalApi: RentalContractApi? = null,
) : ViewModel() {
    /**
     * The coroutine of the latest load; a new load cancels it before starting another.
     */
    private var job: Job? = null
    /**
     * The language of the last load call, which pay reuses to force a reload after a payment.
     */
    internal var language: String? = null

    /** The detail being shown, or the reason it could not be loaded. */
    var state: LoadState<TripDetail> by mutableStateOf(LoadState.Idle)
        private set

    /** Context-aware suggestions; absent simply means the rail is hidden. */
    var suggestions: TripSuggestions? by mutableStateOf(null)
        private set

    /**
     * The rental contract for this booking, or null when there is none, the backend does
     * not serve one, or the call was not made at all. Every one of those cases hides the
     * contract controls.
     */
    var rental: RentalContractView? by mutableStateOf(null)
        private set

    /** True between tapping "contact operator" and receiving the thread. */
    var openingChat: Boolean by mutableStateOf(false)
        internal set

    /** Message id of a transient error banner, or null when hidden. */
    var notice: Int? by mutableStateOf(null)
        internal set

    /** The fleet request being composed, or null when the sheet is closed. */
    var request: TripDetailText.RequestType? by mutableStateOf(null)
        private set

    /** True while the fleet request call is in flight. */
    var sending: Boolean by mutableStateOf(false)
        internal set

    /** True after the last fleet request was rejected, until it is retried. */
    var requestFailed: Boolean by mutableStateOf(false)
        internal set

    /** True after a fleet request was accepted; the sheet shows confirmation. */
    var requestSent: Boolean by mutableStateOf(false)
        internal set

    /** True while a security-deposit payment flow is in flight. */
    var paying: Boolean by mutableStateOf(false)
        internal set

    /**
     * Result of the last payment flow; null while idle or once consumed.
     */
    var payResult: DepositFlowResult? by mutableStateOf(null)
        internal set

    /**
     * Loads the detail for [language]; a second call with the same language is
     * ignored once a load is in flight or loaded. [force] reloads regardless.
     */
    fun load(language: String, force: Boolean = false) {
        // This counts as busy when a fetch is still running or a detail is already shown, so a
        // repeat call for the same language returns early unless force is set.
        val inFlight = job?.isActive == true || state is LoadState.Loaded
        if (!force && this.language == language && inFlight) return
        job?.cancel()
        this.language = language
        // A shown detail stays visible during a reload instead of falling back to Loading.
        if (state !is LoadState.Loaded) state = LoadState.Loading
        job =
            viewModelScope.launch {
                // No DTO means no endpoint to ask: treat like any failure.
                val dto = api ?: run {
                    state = LoadState.Failed(ApiError.Server(-1))
                    return@launch
                }
                val result = loadStateOf { dto.tripDetail(ref, leg) }
                // A successful result always replaces the state, but a failure only replaces Idle,
                // Loading or Failed. For example, if Loaded(A) is shown and the reload fails,
                // Loaded(A) stays.
                if (result is LoadState.Loaded || state !is LoadState.Loaded) {
                    state = result
                }
                // The contract and suggestions are fetched only after a successful detail load.
                if (result !is LoadState.Loaded) return@launch
                // The contract read is best effort: it may be absent or may fail.
                // Either leaves the controls hidden. A contract the backend did not
                // mark available is treated as no contract.
                val rentalDto = rentalApi
                // The contract is requested only when an endpoint exists and
                // RentalContractLogic.showsEntry accepts the loaded summary; otherwise rental
                // keeps its previous value.
                if (rentalDto != null && RentalContractLogic.showsEntry(result.value.summary)) {
                    rental =
                        try {
                            rentalDto.rentalContract(ref).takeIf { it.available }
                        } catch (cancel: CancellationException) {
                            throw cancel
                        } catch (optional: Exception) {
                            null
                        }
                }
                // Optional enrichment: failing this must not affect the screen.
                suggestions =
                    try {
                        dto.suggestions(ref)
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (optional: Exception) {
                        null
                    }
            }
    }

    /**
     * Re-reads the contract only when one is already shown, since a null rental means the controls
     * are hidden. A reply not marked available hides them.
     */
    fun refreshRental() {
        val dto = rentalApi ?: return
        if (rental == null) return
        viewModelScope.launch {
            try {
                dto.rentalContract(ref)
                    .also { rental = if (it.available) it else null }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (ignored: Exception) {
                // Keep the old contract state if the optional refresh fails.
            }
        }
    }

    /**
     * Opens the chat with the agency carrying this reservation, then hands its
     * thread to [onThread] so the shell can show it. Reuses the thread already
     * loaded with the detail when there is one.
     */
    fun openChat(onThread: (String) -> Unit) {
        // Does nothing until a detail is loaded and the endpoint exists.
        val detail = (state as? LoadState.Loaded)?.value ?: return
        val dto = api ?: return
        // Stops a second tap from starting a parallel chat request.
        if (openingChat) return
        val existingThread =
            detail.chat?.operatorThreadId
                ?.takeIf(String::isNotBlank)
        // A non-blank thread id from the loaded detail is handed over at once, with no network
        // call and without setting openingChat.
        if (existingThread != null) {
            onThread(existingThread)
            return
        }
        openingChat = true
        viewModelScope.launch {
            try {
                onThread(dto.openOperatorChat(ref))
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (cause: Exception) {
                // Errors that are not ApiError are mapped to ApiError.Server(-1) before the banner
                // message is chosen.
                notice = TripDetailText.chatOpenError(cause as? ApiError ?: ApiError.Server(-1))
            } finally {
                // The flag is cleared on success, failure and cancellation alike, so the entry
                // never stays locked.
                openingChat = false
            }
        }
    }

    fun pay(launcher: PaymentLauncher) {
        // Starts only when the loaded detail passes TripDetailText.canPayDeposit and no payment
        // flow is already running.
        if ((state as? LoadState.Loaded)?.value?.let(TripDetailText::canPayDeposit) != true || paying) return
        paying = true
        // Clears the previous outcome so the screen reacts only to this run.
        payResult = null
        viewModelScope.launch {
            val result =
                try {
                    launcher.run(ref)
                } finally {
                    // The flag is cleared whether launcher.run returns or throws.
                    paying = false
                }
            // The result is published before the reload. The reload is forced because the same
            // language would otherwise be skipped while a detail is loaded.
            payResult = result
            // Reload so the detail reflects the payment. Best effort: a failed
            // refresh keeps the last loaded state.
            language?.let { load(it, force = true) }
        }
    }

    /** Clears the payment result once the screen has shown it. */
    fun consumePayResult() {
        payResult = null
    }

    /** Takes down a shown error notice. */
    fun consumeNotice() {
        notice = null
    }

    /** Opens the request sheet for [type]. */
    fun startRequest(type: TripDetailText.RequestType) {
        // Opening a sheet clears the sent and failed flags left by an earlier request.
        request = type
        requestSent = false
        requestFailed = false
    }

    /** Closes the sheet; ignored while a send is in flight. */
    fun closeRequest() {
        // Closing is refused while a send is pending, so its outcome is not lost with the sheet.
        if (sending) return
        request = null
        requestSent = false
        requestFailed = false
    }

    /**
     * Sends the open request with the operator-facing [text].
     *
     * Does nothing when [TripDetailText.requestMessage] yields no message for [text].
     */
    fun sendRequest(text: String) {
        val type = request ?: return
        // Text rejected by requestMessage sends nothing and leaves all flags as they were.
        val message = TripDetailText.requestMessage(text) ?: return
        val dto = api ?: return
        // Prevents a duplicate submission while a request is already in flight.
        if (sending) return
        sending = true
        // A retry clears the previous rejection before the new call.
        requestFailed = false
        viewModelScope.launch {
            try {
                dto.operatorRequest(ref, type.wire, message)
                // This is set only after operatorRequest returns; any non-cancellation exception
                // sets requestFailed instead.
                requestSent = true
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (cause: Exception) {
                requestFailed = true
            } finally {
                sending = false
            }
        }
    }
}
