/*
 * Loads the conversation list into Compose state for the inbox and keeps it current. refresh
 * fetches once, drops unknown kinds, splits the first support card from the trip threads and
 * records the unread total. poll calls refresh at once and then after every delay, and loadError
 * is set only while nothing has loaded yet.
 */
package it.selvitro.customer.features.messages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.ConversationCard
import it.selvitro.customer.api.ConversationsApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * State for the Messages inbox. The support thread is split out, kinds outside
 * [ConversationCard.KNOWN] are dropped, and the rest are listed as trip threads; [poll]
 * re-fetches every [POLL_MS].
 */
class MessagesInboxViewModel(
    // Nullable: without an API, [refresh] reports a server error instead of loading.
    private val api: ConversationsApi?,
) : ViewModel() {
    var support: ConversationCard? by mutableStateOf(null)
        private set
    var trips: List<ConversationCard> by mutableStateOf(emptyList())
        private set
    var unreadTotal: Int by mutableStateOf(0)
        private set
    var loaded: Boolean by mutableStateOf(false)
        private set

    /** Domain error from the most recent failed load that produced no data. */
    var loadError: ApiError? by mutableStateOf(null)
        private set

    suspend fun refresh() {
        val conversationsApi = api
        if (conversationsApi == null) {
            loadError = ApiError.Server(-1)
            return
        }
        try {
            val payload = conversationsApi.conversations()
            // If two support cards arrive, the first becomes support and the other is dropped,
            // since trips excludes every support kind.
            val known = payload.conversations.filter { it.kind in ConversationCard.KNOWN }
            support = known.firstOrNull { it.kind == "support" }
            trips = known.filter { it.kind != "support" }
            // Taken as sent, not recounted from the filtered cards.
            unreadTotal = payload.unreadTotal
            loaded = true
            loadError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Once loaded is true, later failures keep the last data and leave loadError null.
            if (!loaded) loadError = e as? ApiError ?: ApiError.Server(-1)
        }
    }

    /** Loads now, then again every [POLL_MS] until the caller's scope is cancelled. */
    suspend fun poll() {
        refresh()
        while (true) {
            delay(POLL_MS)
            refresh()
        }
    }

    companion object {
        const val POLL_MS = 15_000L
    }
}
