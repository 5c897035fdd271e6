package it.selvitro.customer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StubServer
import java.io.File

/** The stand-in backend, started once in-process on 127.0.0.1; the base-URL setting points the app at it. */
object TestBackend {
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("selvitro.baseUrl", it.baseUrl) }
    }
}

/**
 * Base of the tests that run the real app: the backend is up before Robolectric creates
 * CustomerApplication, and each test starts with a new graph, as a new process would.
 */
abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestBackend.server
        }
    }

    /** The device is online: its default network has internet, as a phone's would. */
    @Before
    fun online() {
        val connectivity = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork ?: return
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    /**
     * Runs what the app posted to the main thread while its activity closed (Compose's global
     * snapshot notifications) before Robolectric clears the main looper for the next test: Compose's
     * process-wide UI dispatcher would otherwise wait for that message for good, and no later test
     * would see its state applied.
     */
    @get:Rule(order = Int.MIN_VALUE)
    val closedAppSettles = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }

    @After
    fun newProcessNextTime() {
        CustomerAppGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(CustomerAppGraph, null)
    }
}

/**
 * The test rules' effect context. Compose's test rules run effects on an unconfined dispatcher by
 * default, so a coroutine that a backend reply resumes would go on on OkHttp's thread; on a phone it
 * goes on on the main thread. A StandardTestDispatcher queues it instead, and this idling resource
 * runs the running test's queue on the main thread whenever the test waits for the app to idle
 * (ui-test 1.7 itself only idles on frames and recompositions, not on this queue).
 */
private object EffectQueue : androidx.test.espresso.IdlingResource {
    private var scheduler: TestCoroutineScheduler? = null

    fun dispatcher(): TestDispatcher {
        IdlingRegistry.getInstance().register(this)
        return StandardTestDispatcher(TestCoroutineScheduler().also { scheduler = it })
    }

    override fun getName() = "effect queue"
    override fun isIdleNow() = true.also { scheduler?.runCurrent() }
    override fun registerIdleTransitionCallback(callback: androidx.test.espresso.IdlingResource.ResourceCallback?) = Unit
}

/** The rule of the tests that launch MainActivity. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createAndroidComposeRule<MainActivity>(EffectQueue.dispatcher())

/** The rule of the tests that launch the activity themselves. */
@OptIn(ExperimentalTestApi::class)
fun emptyAppComposeRule() = createEmptyComposeRule(EffectQueue.dispatcher())

/** Every text the screen shows, in layout order, one per line. */
fun ComposeTestRule.screenText(): String {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out.filter { it.isNotBlank() }.joinToString("\n")
}

/** Draws the activity's window into a PNG (Robolectric's native graphics). */
fun screenshot(activity: Activity, file: File) {
    val root = activity.window.decorView.rootView
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Waits (backend calls run on other threads) until a node shows [text]; on a timeout it prints the screen. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 30_000) = try {
    waitUntil(timeoutMillis) {
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }
} catch (e: Throwable) {
    println("---- no \"$text\"; screen ----\n" + screenText()); throw e
}

/** Waits until a node tagged [tag] is in the tree; on a timeout it prints the screen. */
fun ComposeTestRule.waitForTag(tag: String, timeoutMillis: Long = 30_000) = try {
    waitUntil(timeoutMillis) { onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println("---- no $tag; screen ----\n" + screenText()); throw e
}

/**
 * Waits until [done] holds while the app keeps running: under Robolectric the main looper runs
 * posted work (a server reply resuming on the main thread) only while the test idles it, so a
 * plain waitUntil on the server's state would stall the very flow it waits for. On a timeout it
 * prints the screen.
 */
fun ComposeTestRule.waitWhileAppRuns(timeoutMillis: Long = 30_000, done: () -> Boolean) = try {
    waitUntil(timeoutMillis) { waitForIdle(); done() }
} catch (e: Throwable) {
    println("---- still waiting; screen ----\n" + screenText()); throw e
}

/** A first launch shows the welcome carousel; a user passes it with Skip. */
fun ComposeTestRule.pastWelcome() {
    waitForText("Skip")
    onAllNodes(androidx.compose.ui.test.hasText("Skip"))[0].performClick()
    waitForIdle()
}

/**
 * Signs [email] in through the app's own sign-in client and session store, with the code the
 * stand-in sign-in service issued; for tests of jobs that start signed in.
 */
fun signIn(email: String) = kotlinx.coroutines.runBlocking {
    val graph = CustomerAppGraph.current
    // Tests sign the same traveller in again and again: the stand-in's resend wait is for people.
    val auth = TestBackend.server.store.auth
    val wait = auth.resendSeconds
    auth.resendSeconds = 0
    try { graph.goTrue.sendEmailCode(email, "en") } finally { auth.resendSeconds = wait }
    val code = requireNotNull(TestBackend.server.lastCode(email)) { "no code issued for $email" }
    graph.session.adopt(graph.goTrue.verifyEmailCode(email, code))
}
