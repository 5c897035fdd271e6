/*
 * Holds the search screen's Compose-observable state and runs backend searches for it. Typing goes
 * through queryDidChange, which cancels the previous debounce job and launches a delayed run.
 * submit cancels that job, records the query in recents and runs at once. Every run takes a new
 * generation number, and after the suspending call only the run still matching the counter may
 * publish. publish also copies the state into settled, which abandon restores when the latest run
 * is cancelled, so the screen never stays in Loading.
 */
package it.selvitro.customer.features.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.SearchPayload
import it.selvitro.customer.api.Searching
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.getValueOrNull
import java.text.BreakIterator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The search screen's state and behaviour.
 *
 * Owns: the query, the loaded payload, the kind chip, the recents, and per-query request GENERATION. It
 * degrades to Idle for sub-minimum queries and publishes a Failed state when the backend call fails.
 *
 * Timing is injected: the caller drives [queryDidChange] for debounced typing and [submit] for an immediate
 * search, or calls [run] directly. After the await [run] re-checks whether it is still the latest
 * generation and discards results that are no longer current.
 */
class SearchModel(
    private val scope: CoroutineScope,
    private val recents: RecentSearches,
    initialQuery: String = "",
    /** Supplies the origin passed along with each search request. */
    private val from: () -> String? = { null },
) {
    // Setting the query changes nothing by itself; state only moves once queryDidChange, submit or
    // run is called.
    var query: String by mutableStateOf(initialQuery)

    // Written only by run, either as Loading on a cold load or through publish, so readers see
    // Idle, Loading, Loaded or Failed.
    var state: LoadState<SearchPayload> by mutableStateOf(LoadState.Idle)
        private set

    var filter: SearchFilter by mutableStateOf(SearchFilter.ALL)

    var recentQueries: List<String> by mutableStateOf(recents.items)
        private set

    /** The last query that actually loaded. */
    private var loadedQuery: String? = null

    // Bumped by every run, including runs that fall back to Idle, so a too-short query also
    // supersedes a longer search still in flight.
    private var generation = 0
    // Holds only the debounce job; submit drops it and settle waits on it.
    private var pending: Job? = null
    /** The last settled load state - what a cancelled run restores, so cancelling an in-flight search can
     *  never strand the UI in Loading. */
    private var settled: LoadState<SearchPayload> = LoadState.Idle

    /** Whether the query has at least [MINIMUM_LENGTH] characters - shorter ones never hit the network. */
    val isQueryLongEnough: Boolean
        get() = normalized(query).length >= MINIMUM_LENGTH

    /**
     * Run the search for the current query on [api]. Call only when [isQueryLongEnough], or let it degrade
     * itself to Idle. After the await it checks it is still the LATEST generation and otherwise discards
     * the result - a slow response must never overwrite what the guest has since typed.
     */
    suspend fun run(api: Searching) {
        // Incremented before the length check, so a run that degrades to Idle still makes any
        // older in-flight run discard its result.
        val mine = ++generation
        val started = normalized(query)
        if (started.length < MINIMUM_LENGTH) {
            // A query below the minimum resets the kind chip and forgets the loaded query, so the
            // next long-enough query always runs.
            filter = SearchFilter.ALL
            loadedQuery = null
            publish(LoadState.Idle)
            return
        }
        // A query change keeps the last payload on screen (a calm revalidate, no flash); only a cold load
        // sets Loading, so a refine never replaces results with a blank spinner.
        if (state.getValueOrNull() == null) state = LoadState.Loading

        try {
            // from() is evaluated per request, so the origin reflects its value at the moment of
            // each search.
            val payload = api.search(started, from())
            // Superseded mid-flight? A newer run owns the screen now, so this result is dropped.
            if (mine != generation) {
                // Here mine differs from generation, so abandon leaves state as the newer run set
                // it.
                abandon(mine)
                return
            }
            loadedQuery = started
            publish(LoadState.Loaded(payload))
        } catch (e: CancellationException) {
            // For example, a debounce restart cancels a cold load: state goes from Loading back to
            // settled (Idle or the previous result), and the exception is rethrown so cancellation
            // still propagates.
            abandon(mine)
            throw e
        } catch (error: Exception) {
            if (mine != generation) {
                abandon(mine)
                return
            }
            loadedQuery = null
            // Any error that is not an ApiError is reported as ApiError.Server(-1), so the UI only
            // ever handles ApiError values.
            publish(LoadState.Failed(error as? ApiError ?: ApiError.Server(-1)))
        }
    }

    /** Debounced search-as-you-type: wait [DEBOUNCE_MS], skip if the query already loaded, else run. */
    fun queryDidChange(api: Searching, delayMs: Long = DEBOUNCE_MS) {
        pending?.cancel()
        pending = scope.launch {
            delay(delayMs)
            // Compares normalized forms, so "rome" followed by "rome " is skipped; loadedQuery is
            // null after Idle or a failure, so those always retry.
            // A skip still takes a generation, so an older in-flight run discards its result.
            if (normalized(query) != loadedQuery) run(api) else generation++
        }
    }

    /** The keyboard's Search action: record the recent, then run immediately without the debounce wait. */
    suspend fun submit(api: Searching) {
        pending?.cancel()
        pending = null
        recents.record(query)
        // Re-read after recording so the observable list picks up the change.
        recentQueries = recents.items
        run(api)
    }

    /** Wait for any pending debounced run to finish. */
    suspend fun settle() {
        // Returns at once when no debounced job exists.
        pending?.join()
    }

    /** Settle to a load state and remember it, so a run that is later cancelled can restore the screen. */
    private fun publish(newState: LoadState<SearchPayload>) {
        state = newState
        settled = newState
    }

    /** If this run is still the latest, restore the last settled state so it never leaves the screen in
     *  Loading. */
    private fun abandon(mine: Int) {
        if (mine == generation) state = settled
    }

    companion object {
        /**
         * Both length limits are compared against String.length, i.e. UTF-16 code units.
         */
        const val MINIMUM_LENGTH = 2
        const val MAXIMUM_LENGTH = 80
        const val DEBOUNCE_MS = 300L

        /** Trim, collapse internal whitespace to single spaces, bound the length. The normaliser every query
         *  goes through before it is sent, compared, or recorded. */
        fun normalized(raw: String): String {
            // Leading whitespace is dropped because pendingSpace is set only once something was
            // appended, and trailing whitespace is dropped because a space is only written before
            // the next non-space: "  new \t york " becomes "new york".
            val collapsed = buildString {
                var pendingSpace = false
                for (char in raw) {
                    if (char.isWhitespace()) {
                        if (isNotEmpty()) pendingSpace = true
                    } else {
                        if (pendingSpace) append(' ')
                        pendingSpace = false
                        append(char)
                    }
                }
            }
            // Truncate on a GRAPHEME boundary, not a code-unit index - String.take(n) counts UTF-16 units,
            // so it can split a surrogate pair (an emoji) or a base+combining sequence and emit a dangling
            // surrogate half / a different character.
            if (collapsed.length <= MAXIMUM_LENGTH) return collapsed
            // A character instance of BreakIterator reports user-perceived character boundaries.
            val iterator = java.text.BreakIterator.getCharacterInstance().apply { setText(collapsed) }
            var end = 0
            var next = iterator.next()
            // Keeps the last boundary at or before 80: if an emoji occupies units 79 and 80 with
            // its next boundary at 81, end stays 79 and the emoji is left out whole.
            while (next != java.text.BreakIterator.DONE && next <= MAXIMUM_LENGTH) {
                end = next
                next = iterator.next()
            }
            // The cut can land right after a collapsed space, so the trailing space is trimmed.
            return collapsed.substring(0, end).trimEnd()
        }
    }
}
