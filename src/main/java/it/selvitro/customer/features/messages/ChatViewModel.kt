/*
 * Holds Compose-observable state for one chat thread and moves data through ConversationsApi or
 * TripDetailApi, chosen by ChatSource. poll drives refresh in a loop. refresh resolves a thread
 * id, opening a support chat when there is none, then fetches the whole transcript or only newer
 * lines and folds them in through ChatLine.merge. send posts the trimmed draft on viewModelScope
 * and merges the returned line the same way. Every setter is private except draft, which the UI
 * edits.
 */
package it.selvitro.customer.features.messages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.ConversationsApi
import it.selvitro.customer.api.TripDetailApi
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * State and actions for one open chat thread.
 *
 * Transcript loads fail quietly once anything has arrived, and a poll error is not
 * reported. A message that could not be sent stays in the draft, marked sendable.
 */
class ChatViewModel(
    private val conversations: ConversationsApi?,
    private val operators: TripDetailApi?,
    /** What kind of thread this is. */
    val source: ChatSource,
    initialId: String?,
    fallbackTitle: String?,
    private val now: () -> Instant = { Instant.now() },
    /** Token for guest tender chats; without it such a thread cannot be loaded or posted to. */
    private val guestToken: String? = null,
) : ViewModel() {

    /** `null` until a support thread has been opened. */
    var id by mutableStateOf(
        if (initialId.isNullOrBlank()) null else initialId,
    )
        private set

    /**
     * Support and guest tender threads start as `support`; a non-blank kind from the
     * server replaces it once loaded.
     */
    var kind by mutableStateOf(
        if (source == ChatSource.SUPPORT || source == ChatSource.GUEST_TENDER) {
            "support"
        } else {
            // Driver, conversation and operator threads take the source's wire name as their kind.
            source.wire
        },
    )
        private set

    // Starts as fallbackTitle and is replaced by a non-blank server title, driver display name or
    // operator name.
    var title by mutableStateOf(fallbackTitle)
        private set

    // Null means unknown. Only support and conversation loads set it from the status, and guest
    // tender loads always set it to true.
    var online by mutableStateOf<Boolean?>(null)
        private set

    /** Who the server says is handling the conversation, if anyone. */
    var handledBy by mutableStateOf<String?>(null)
        private set

    // Loads and sends combine new lines with these through ChatLine.merge instead of replacing
    // them, so incremental fetches extend the list.
    var lines by mutableStateOf<List<ChatLine>>(emptyList())
        private set

    // A load without a marker keeps the previous value.
    var otherReadUpTo by mutableStateOf<String?>(null)
        private set

    // Set from driver and operator threads on each load, and by a send rejected as closed. send
    // refuses to post while this is true.
    var closed by mutableStateOf(false)
        private set

    // Turns true after the first successful load and never resets. This switches refresh to
    // incremental fetches and silences later errors.
    var loaded by mutableStateOf(false)
        private set

    /** Set only when the transcript itself never arrived. */
    var loadError: ApiError? by mutableStateOf(null)
        private set

    /** The support chat could not be opened — see [openSupport]. */
    var unavailable by mutableStateOf(false)
        private set

    // Cleared only after a successful send.
    var draft by mutableStateOf("")

    var sending by mutableStateOf(false)
        private set

    /** Set only when the send did not go through. The draft is intact. */
    var sendFailed by mutableStateOf(false)
        private set

    /** True for the SelviTro support thread. */
    val isSelviTro: Boolean get() = kind == "support" || kind == "selvitro"

    fun isRead(line: ChatLine): Boolean = line.mine && MessagesText.isRead(line.createdAt, otherReadUpTo)

    /** The newest own line the other party has read. */
    val lastReadId: String? get() = lines.lastOrNull(::isRead)?.id

    /**
     * Loads the thread, opening the support chat first if it has no id yet, and merges
     * new lines in. Once something has loaded, only lines after the newest known one
     * are asked for, and failures are no longer reported.
     */
    suspend fun refresh() {
        try {
            // When openSupport yields null, refresh returns without touching loaded or loadError.
            val threadId = id ?: openSupport() ?: return
            // The cursor is the createdAt of the last line from the other party that has one, so
            // own and untimestamped lines are skipped. Before the first load it is null, and the
            // full transcript is fetched.
            val after = if (loaded) lines.lastOrNull { it.createdAt != null && !it.mine }?.createdAt else null

            when (source) {
                ChatSource.SUPPORT, ChatSource.CONVERSATION -> {
                    // A missing API is reported as Server(-1), which becomes a load error only
                    // before the first load.
                    val view = (conversations ?: throw ApiError.Server(-1)).conversation(threadId, after)
                    if (view.kind.isNotBlank()) kind = view.kind
                    view.title.takeIf { it.isNotBlank() }?.let { title = it }
                    online = view.status?.online
                    handledBy = view.handledBy?.trim()?.takeIf { it.isNotEmpty() }
                    lines = ChatLine.merge(lines, view.messages.map(ChatLine::of))
                    view.otherReadUpTo?.let { otherReadUpTo = it }
                }

                ChatSource.GUEST_TENDER -> {
                    val chat = (conversations ?: throw ApiError.Server(-1))
                        .guestTenderChat(threadId, guestToken ?: throw ApiError.NotFound, false)
                    online = true
                    lines = ChatLine.merge(lines, chat.messages.map(ChatLine::of))
                }

                ChatSource.DRIVER -> {
                    val thread = (conversations ?: throw ApiError.Server(-1)).driverThread(threadId, after)
                    thread.driver?.displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { title = it }
                    closed = thread.closed
                    lines = ChatLine.merge(lines, thread.messages.map(ChatLine::of))
                    thread.otherReadUpTo?.let { otherReadUpTo = it }
                }

                ChatSource.OPERATOR -> {
                    val thread = (operators ?: throw ApiError.Server(-1)).operatorThread(threadId, after)
                    thread.operator?.name?.trim()?.takeIf { it.isNotEmpty() }?.let { title = it }
                    closed = thread.closed
                    lines = ChatLine.merge(lines, thread.messages.map(ChatLine::of))
                    thread.otherReadUpTo?.let { otherReadUpTo = it }
                }
            }
            // Reached only when the fetch for the current source succeeded.
            loaded = true
            loadError = null
        } catch (cancellation: CancellationException) {
            // Rethrown so the coroutine really stops instead of being treated as a load failure.
            throw cancellation
        } catch (failure: Exception) {
            // Exceptions that are not ApiError become Server(-1). After the first load, failures
            // are dropped, so a failed poll never replaces a visible transcript with an error.
            if (!loaded) loadError = failure as? ApiError ?: ApiError.Server(-1)
        }
    }

    /**
     * Opens the support chat. A failure here marks the chat unavailable rather than
     * being a load error; only an offline device is rethrown.
     */
    private suspend fun openSupport(): String? {
        // Returns null for every other source, and refresh then exits quietly.
        if (source != ChatSource.SUPPORT || unavailable) return null
        val api = conversations ?: run {
            unavailable = true
            return null
        }
        return try {
            // Storing the id makes later refreshes skip opening.
            api.openSupport().also { id = it }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (offline: ApiError.Offline) {
            // Does not set unavailable, so the next poll tries again. In refresh it becomes a load
            // error only before the first load.
            throw offline
        } catch (failure: Exception) {
            unavailable = true
            null
        }
    }

    /** Refreshes now and then every [POLL_MS] until the chat turns out unavailable. */
    suspend fun poll() {
        refresh()
        // For sources other than support, unavailable never becomes true, so the loop runs until
        // the calling coroutine is cancelled.
        while (!unavailable) {
            delay(POLL_MS)
            refresh()
        }
    }

    fun retry() {
        // Cleared at once so the UI can leave the error state before the new refresh completes.
        loadError = null
        viewModelScope.launch { refresh() }
    }

    fun send() {
        val body = draft.trim()
        val threadId = id ?: return // No thread to post to yet.
        // For example, a trimmed body of 2001 characters returns silently. The sending check stops
        // a second tap from posting the same draft twice.
        if (body.isEmpty() || body.length > MAX_BODY || sending || closed) return
        sending = true
        sendFailed = false

        viewModelScope.launch {
            try {
                val sent = when (source) {
                    ChatSource.SUPPORT, ChatSource.CONVERSATION ->
                        (conversations ?: throw ApiError.Server(-1))
                            .sendConversationMessage(threadId, body).let(ChatLine::of)

                    ChatSource.GUEST_TENDER ->
                        (conversations ?: throw ApiError.Server(-1))
                            .sendGuestTenderMessage(threadId, guestToken ?: throw ApiError.NotFound, body)
                            .let(ChatLine::of)

                    ChatSource.DRIVER ->
                        (conversations ?: throw ApiError.Server(-1))
                            .sendDriverMessage(threadId, body).let(ChatLine::of)

                    ChatSource.OPERATOR ->
                        (operators ?: throw ApiError.Server(-1))
                            .sendOperatorMessage(threadId, body).let(ChatLine::of)
                }
                // Without a server time, stamp the line with the local clock so it sorts in.
                val provisional = sent.copy(createdAt = sent.createdAt ?: now().toString())
                // Merged rather than appended, so the line takes its place by time among the
                // loaded lines.
                lines = ChatLine.merge(lines, listOf(provisional))
                draft = ""
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (conflict: ApiError.Conflict) {
                // A closed thread rejects the send with a `closed` conflict.
                if (conflict.code == "closed") closed = true else sendFailed = true
            } catch (failure: Exception) {
                // The draft is kept so the user can send again.
                sendFailed = true
            } finally {
                // Runs on success, failure and cancellation, so sending never stays stuck true.
                sending = false
            }
        }
    }

    companion object {
        /**
         * Maximum length, in characters, of the trimmed body that send will post.
         */
        const val MAX_BODY = 2000
        /**
         * Five seconds between refreshes in poll.
         */
        const val POLL_MS = 5_000L
    }
}
