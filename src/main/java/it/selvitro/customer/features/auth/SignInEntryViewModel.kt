/*
 * Keeps the sign-in state that must outlive single sub-pages: one cached sign-in flow tied to a
 * session store, one post-sign-in coordinator running on viewModelScope, and a stack of page
 * entries that each own a ViewModelStore. Callers get the flow through flow(), which rebuilds it
 * whenever the graph's session store changes, and start the coordinator with startFollowUp, which
 * launches it at most once. push and pop edit the stack, and reset drops the flow, coordinator and
 * pages together.
 */
package it.selvitro.customer.features.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.auth.GoogleIdTokenSource
import it.selvitro.customer.auth.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the in-flight [SignInFlow], the post-sign-in follow-up coordinator and the
 * sign-in sub-page back-stack.
 */
class SignInEntryViewModel : ViewModel() {
    /** The whole sub-page back-stack. Empty = the root is showing; non-empty = that many
     *  sub-pages are drilled in (top = current). */
    val pages = mutableStateListOf<Entry>()

    /** One sub-page on the stack — owns its OWN [ViewModelStore] so its ViewModels are scoped
     *  to that page and cleared when the page is popped, while the flow + coordinator (owned
     *  by this VM) persist across all pages. */
    class Entry(val page: SignInPage) : ViewModelStoreOwner {
        // Only pop or reset clears this store here.
        override val viewModelStore = ViewModelStore()
    }

    private var flow: SignInFlow? = null
    /**
     * Set together with flow; it records which session store the cached flow was built against.
     */
    private var session: SessionStore? = null
    // The Google id-token source; the flow reads it through this field each time it needs it,
    // so it may be set or replaced after the flow is built.
    var googleSource: GoogleIdTokenSource? = null

    // Coordinator for the post-sign-in follow-up chain, created once and run on `viewModelScope`
    // until `reset()` cancels it.
    var followUp: PostSignInCoordinator? by mutableStateOf(null)
        private set
    private var followUpJob: Job? = null

    fun flow(graph: AppGraph, context: SignInContext, prefill: String?): SignInFlow {
        val current = flow
        // The cached flow is reused only while the graph's session equals the one it was built
        // with; a new session store forces a new flow.
        if (current != null && session == graph.session) return current
        // The id-token source is resolved at call time via `googleSource`, not captured here.
        val created = newSignInFlow(graph, context, prefill) { googleSource }
        flow = created
        session = graph.session
        return created
    }

    /** Lazily start (once) and return the chain coordinator on the VM-owned `viewModelScope`.
     *  Returns the existing coordinator if there already is one. */
    fun startFollowUp(graph: AppGraph, context: SignInContext): PostSignInCoordinator {
        // A later call returns the first coordinator even when graph or context differ.
        followUp?.let { return it }
        val created = PostSignInCoordinator(
            graph.accountApi,
            graph.account,
            context,
            graph.appState.locale,
            { graph.tripsLoader.trips() },
        )
        followUp = created
        // The job is kept so that reset can cancel the running start().
        followUpJob = viewModelScope.launch { created.start() }
        return created
    }

    /** Drill into a sub-page under the current top (root if the stack is empty). */
    fun push(page: SignInPage) {
        pages.add(Entry(page))
    }

    /** Pop the top sub-page, clearing its ViewModels. No-op at the root. */
    fun pop() {
        // On an empty stack removeLastOrNull yields null, so pop returns early.
        val removed = pages.removeLastOrNull() ?: return
        removed.viewModelStore.clear()
    }

    fun reset() {
        flow = null
        session = null
        // Cancel the chain job so an in-flight follow-up doesn't outlive a reset.
        followUpJob?.cancel()
        followUpJob = null
        followUp = null
        // Each page store is cleared before the list is emptied, so page ViewModels are cleared
        // too.
        for (entry in pages) entry.viewModelStore.clear()
        pages.clear()
    }

    override fun onCleared() {
        // The Google source is dropped, then reset cancels the follow-up job and clears every
        // page.
        googleSource = null
        reset()
    }
}
