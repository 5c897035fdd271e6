package it.selvitro.customer.messages

import it.selvitro.customer.waitWhileAppRuns
import it.selvitro.customer.appComposeRule
import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.push.CustomerMessagingService
import it.selvitro.customer.push.CustomerPush
import it.selvitro.customer.push.PUSH_ASKED_AT_SIGN_IN
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import it.selvitro.customer.waitForTag

/** Jobs 74-77: push registration, the notification, push taps and the notification-permission ask. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest : AppTest() {
    @get:Rule
    val compose = appComposeRule()

    private val giulia = "giulia.rossi@example.com"
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** CustomerPush is process-wide: each test starts as a new process would. */
    @Before
    fun newRun() {
        // Consumes any target a previous test left pending, such as the chat target
        // pushTapChatSignedOut leaves for after sign-in.
        CustomerPush.consume()
        // Clears the flag so that permissionAskAtSignIn and permissionAskAtTender can each see a
        // fresh ask.
        CustomerPush.askedThisRun = false
    }

    @After
    fun noFirebase() {
        // Deletes every app, so a later test such as pushRegistration starts with no Firebase
        // configuration.
        FirebaseApp.getApps(context).forEach { it.delete() }
        CustomerPush.consume()
    }

    /** A push tap reaching the running activity, with the extras CustomerMessagingService puts. */
    private fun tap(vararg extras: Pair<String, String>) {
        // These are the flags of a tap that reaches an activity already on top. The test does not
        // start the activity with this intent; it calls onNewIntent directly.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Each pair becomes a string extra, the same keys that PushTarget reads.
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        compose.runOnUiThread {
            // Activity.onNewIntent is protected, so it is called by reflection on the UI thread.
            ReflectionHelpers.callInstanceMethod<Unit>(
                compose.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent),
            )
        }
    }

    /** Firebase configured, as an install with google-services would be. */
    private fun firebase() {
        // Registers a default FirebaseApp, so the app's check for a push configuration finds one.
        FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("test-key").setProjectId("test").build(),
        )
    }

    /** Job 74: without a Firebase config sign-in registers nothing; a rotated token is sent for the signed-in user. */
    @Test
    fun pushRegistration() {
        compose.pastWelcome()
        signIn(giulia)
        compose.waitForIdle()
        // With no FirebaseApp, push is unavailable and sign-in registers no token.
        assertFalse(CustomerPush.isAvailable(context))
        // These checks show the token was absent beforehand, so a token found later must come from
        // onNewToken.
        assertTrue(TestBackend.server.pushTokens.none { it.token == "fcm-rotated-1" })
        val userId = TestBackend.server.users.single { it.email == giulia }.id
        assertTrue(TestBackend.server.pushTokens.none { it.userId == userId })

        // The messaging host hands the service a new token.
        Robolectric.setupService(CustomerMessagingService::class.java).onNewToken("fcm-rotated-1")
        // The token upload runs asynchronously, so the test waits while the app keeps running.
        compose.waitWhileAppRuns(5_000) { TestBackend.server.pushTokens.any { it.token == "fcm-rotated-1" } }
        assertEquals(userId, TestBackend.server.pushTokens.single { it.token == "fcm-rotated-1" }.userId)
    }

    /** Job 75: an incoming message is shown on channel bk_app; its tap intent carries type, refCode and screen. */
    @Test
    fun showsPushNotification() {
        compose.pastWelcome()
        val data = Bundle().apply {
            putString("title", "Your driver is assigned")
            putString("body", "Marco R. will meet you at arrivals.")
            putString("type", "trip_update")
            putString("refCode", "SV-900102")
            putString("screen", "trip/SV-900102")
        }
        // The RemoteMessage carries only data keys. Title and body come from this bundle, not from
        // a notification payload.
        Robolectric.setupService(CustomerMessagingService::class.java).onMessageReceived(RemoteMessage(data))

        val manager = context.getSystemService(NotificationManager::class.java)!!
        // single() also asserts that exactly one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("bk_app", posted.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("bk_app").importance)
        assertEquals("Your driver is assigned", posted.extras.getString("android.title"))
        assertEquals("Marco R. will meet you at arrivals.", posted.extras.getCharSequence("android.text").toString())
        // The content PendingIntent's saved intent must carry the message's type, refCode and
        // screen as extras.
        val launch = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        assertEquals("trip_update", launch.getStringExtra("type"))
        assertEquals("SV-900102", launch.getStringExtra("refCode"))
        assertEquals("trip/SV-900102", launch.getStringExtra("screen"))
    }

    /** Job 76: taps open trip detail, privacy, tender offers and a conversation. */
    @Test
    fun pushTapsOpenTargets() {
        compose.pastWelcome()
        signIn(giulia)
        compose.waitForIdle()

        // Each tap arrives while the previous target is open. The test waits for the new screen's
        // tag before sending the next tap.
        tap("type" to "trip_update", "refCode" to "SV-900102", "screen" to "trip/SV-900102")
        compose.waitForTag("screen.tripDetail")
        compose.waitForText("Naples Airport (NAP) → Sorrento", substring = true)

        tap("screen" to "privacy")
        compose.waitForTag("screen.privacy")

        tap("type" to "tender_offer", "screen" to "tender/job_42")
        compose.waitForTag("screen.tenderOffers")

        // The API is present once signed in. A real support conversation with a message gives the
        // tap an existing id to open.
        val api = CustomerAppGraph.current.conversationsApi!!
        val id = runBlocking { api.openSupport().also { api.sendConversationMessage(it, "Can I bring a dog?") } }
        try {
            tap("type" to "message", "screen" to "messages/$id")
            compose.waitForTag("screen.chat")
            compose.waitForText("Can I bring a dog?")
            // Opening the chat consumed the pending target.
            assertNull(CustomerPush.pending.value)
        } finally {
            // Giulia's support chat starts empty again in the tests that follow.
            synchronized(TestBackend.server.store) { TestBackend.server.store.conversations.remove(id) }
        }
    }

    /** Job 76, signed out: a chat tap opens the Messages tab and stays pending for after sign-in. */
    @Test
    fun pushTapChatSignedOut() {
        compose.pastWelcome()
        // A guest cannot open a conversation, so the Messages tab shows its signed-out view.
        tap("type" to "message", "screen" to "messages/cv_1")
        compose.waitForText("Your messages")
        // The target stays pending so it can open after sign-in.
        assertTrue(CustomerPush.pending.value != null)
    }

    /** Job 77, SIGN_IN: with Firebase configured, signing in asks for POST_NOTIFICATIONS once per install. */
    @Test
    fun permissionAskAtSignIn() {
        compose.pastWelcome()
        firebase()
        signIn(giulia)
        // lastRequestedPermission stays null until the app asks, so the test polls while the app
        // runs.
        compose.waitWhileAppRuns(5_000) { shadowOf(compose.activity as Activity).lastRequestedPermission != null }
        val asked = shadowOf(compose.activity as Activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        // The ask at sign-in is saved in prefs, which limits it to once per install.
        assertTrue(CustomerAppGraph.current.prefs.getBoolean(PUSH_ASKED_AT_SIGN_IN))
    }

    /** Job 77, TENDER: opening tender offers asks, as a guest too. */
    @Test
    fun permissionAskAtTender() {
        compose.pastWelcome()
        firebase()
        tap("type" to "tender_offer", "screen" to "tender/job_42")
        compose.waitForTag("screen.tenderOffers")
        compose.waitWhileAppRuns(5_000) { shadowOf(compose.activity as Activity).lastRequestedPermission != null }
        assertTrue(shadowOf(compose.activity as Activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.POST_NOTIFICATIONS))
        // The tender ask does not set the sign-in flag, so a later sign-in can still ask.
        assertFalse(CustomerAppGraph.current.prefs.getBoolean(PUSH_ASKED_AT_SIGN_IN))
    }
}
