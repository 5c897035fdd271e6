package it.selvitro.customer.messages

import it.selvitro.customer.waitWhileAppRuns
import it.selvitro.customer.appComposeRule
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Message

/** Jobs 55-57: the Messages tab signed in (inbox, chats) and signed out. */
@RunWith(RobolectricTestRunner::class)
class MessagesJobsTest : AppTest() {
    @get:Rule
    val compose = appComposeRule()

    private val giulia = "giulia.rossi@example.com"

    private fun openMessagesTab() {
        compose.onNodeWithTag("tab.messages").performClick()
        compose.waitForText("Messages")
    }

    /** Job 55: the inbox lists the support card and the driver thread the server holds for Giulia's transfer. */
    @Test
    fun inboxListsConversations() {
        compose.pastWelcome()
        signIn(giulia)
        openMessagesTab()
        compose.waitWhileAppRuns(10_000) { TestBackend.server.conversations.any { it.kind == "driver" } }
        val driver = TestBackend.server.conversations.single { it.kind == "driver" && it.ref == "SV-900102" }
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasTestTag("messages.row." + driver.id)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForText("Marco R.")
        compose.onNodeWithTag("messages.support").assertExists()
    }

    /** Job 56: support and driver threads load and send; the server stores each message. */
    @Test
    fun chatsLoadAndSend() {
        compose.pastWelcome()
        signIn(giulia)
        openMessagesTab()
        compose.onNodeWithTag("messages.support").performClick()
        compose.waitForText("Ask us anything. We usually reply within minutes.")
        // No one has answered yet, so no one is named as following the request.
        compose.onNodeWithTag("chat.following").assertDoesNotExist()
        compose.onNodeWithTag("chat.input").performTextInput("  Is the ferry running today?  ")
        compose.onNodeWithTag("chat.send").performClick()
        compose.waitForText("Is the ferry running today?")
        compose.waitWhileAppRuns(5_000) { TestBackend.server.messages.any { it.body == "Is the ferry running today?" } }
        val support = TestBackend.server.conversations.single { cv -> cv.messages.any { it.body == "Is the ferry running today?" } }
        assertEquals("support", support.kind)

        compose.onNodeWithTag("chat.back").performClick()
        val driver = TestBackend.server.conversations.first { it.kind == "driver" && it.ref == "SV-900102" }
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasTestTag("messages.row." + driver.id)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithTag("messages.row." + driver.id).performClick()
        compose.waitForText("No messages yet. Write to Marco R..")
        // The driver writes while the thread is open; the traveller answers before the next poll.
        synchronized(TestBackend.server.store) { driver.messages += Message("m_driver_exit", "driver", "Marco R.", "At the exit, blue van") }
        compose.onNodeWithTag("chat.input").performTextInput("I am at arrivals, gate B")
        compose.onNodeWithTag("chat.send").performClick()
        compose.waitForText("I am at arrivals, gate B")
        compose.waitWhileAppRuns(5_000) { driver.messages.any { it.body == "I am at arrivals, gate B" } }
        // Back from the background, the thread fetches what came after the driver's last line it holds.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("At the exit, blue van")
    }

    /** Job 57: a guest sees the signed-out tab; WhatsApp opens outside, Sign in opens the sign-in sheet. */
    @Test
    fun signedOutMessages() {
        compose.pastWelcome()
        openMessagesTab()
        compose.waitForText("Your messages")
        // WhatsApp is installed: the link needs a non-browser app.
        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(compose.activity.packageManager).apply {
            addActivityIfNotPresent(whatsApp)
            addIntentFilterForActivity(whatsApp, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("https"); addDataAuthority("wa.me", null); addDataAuthority("api.whatsapp.com", null)
            })
        }
        compose.onNodeWithText("Chat on WhatsApp").performScrollTo().performClick()
        val sent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals("toast: " + ShadowToast.getTextOfLatestToast(), Intent.ACTION_VIEW, sent?.action)
        assertTrue(sent.dataString.orEmpty(), sent.dataString.orEmpty().contains("wa.me") || sent.dataString.orEmpty().contains("whatsapp"))
        compose.onNodeWithTag("messages.signIn").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("signin.sheet")).fetchSemanticsNodes().isNotEmpty() }
    }
}
