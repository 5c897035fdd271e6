package it.selvitro.customer.messages

import android.os.Looper
import it.selvitro.customer.AppTest
import it.selvitro.customer.api.ChatMessage
import it.selvitro.customer.api.ConversationMessage
import it.selvitro.customer.api.ConversationView
import it.selvitro.customer.api.ConversationsApi
import it.selvitro.customer.api.ConversationsPayload
import it.selvitro.customer.api.DriverThread
import it.selvitro.customer.features.messages.ChatSource
import it.selvitro.customer.features.messages.ChatViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * ChatViewModel.send: trimmed, not empty, at most 2000 characters, one at a time, nothing while
 * closed. Under Robolectric because send runs on the main dispatcher (viewModelScope); loading
 * Dispatchers.Main in a plain JVM with android-all on the class path breaks later Robolectric tests.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSendRulesTest : AppTest() {

    /** Records what reaches the server; the driver thread answers closed when asked to. */
    private class DriverApi(var closed: Boolean = false) : ConversationsApi {
        val sent = mutableListOf<String>()
        var gate: CompletableDeferred<Unit>? = null
        override suspend fun conversations(): ConversationsPayload = error("not used")
        override suspend fun conversation(id: String, after: String?): ConversationView = error("not used")
        override suspend fun sendConversationMessage(id: String, body: String): ConversationMessage = error("not used")
        override suspend fun openSupport(): String = error("not used")
        override suspend fun driverThread(threadId: String, after: String?) = DriverThread(threadId, closed = closed)
        override suspend fun sendDriverMessage(threadId: String, body: String): ChatMessage {
            sent += body
            gate?.await()
            return ChatMessage("m" + sent.size, mine = true, body = body)
        }
    }

    private fun send(model: ChatViewModel, draft: String) {
        model.draft = draft
        model.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bodyRules() {
        val api = DriverApi()
        val model = ChatViewModel(api, null, ChatSource.DRIVER, "th_1", "Marco")
        send(model, "   ")
        send(model, "a".repeat(2001))
        send(model, "  " + "b".repeat(2000) + "  ")
        send(model, "  hello  ")
        assertEquals(listOf("b".repeat(2000), "hello"), api.sent)
        assertEquals("", model.draft)
        assertEquals(listOf("b".repeat(2000), "hello"), model.lines.map { it.body })

        // A second tap while the first is in flight sends nothing more.
        api.gate = CompletableDeferred()
        send(model, "twice")
        send(model, "twice")
        api.gate!!.complete(Unit)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("b".repeat(2000), "hello", "twice"), api.sent)
    }

    @Test
    fun nothingSentWhileClosed() {
        val api = DriverApi(closed = true)
        val model = ChatViewModel(api, null, ChatSource.DRIVER, "th_1", "Marco")
        runBlocking { model.refresh() }
        assertTrue(model.closed)
        send(model, "still there?")
        assertTrue(api.sent.isEmpty())
        assertEquals("still there?", model.draft)
    }
}
