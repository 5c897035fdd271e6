/*
 * Runs the app shell under Robolectric from a launcher intent for MainActivity, against the shared
 * TestBackend. launch wraps each scenario so that a failure prints the screen text before
 * rethrowing, and the scenario is closed afterwards. Tests change the backend config, connectivity
 * or locale through the store or shadows, and the config test restores the store when done. Most
 * tests get past the welcome carousel, then wait on tags or texts the screens expose. The last
 * checks use AndroidStrings directly for placeholders and plural choice.
 */
package it.selvitro.customer.shell

import it.selvitro.customer.emptyAppComposeRule
import android.app.Application
import android.app.LocaleManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.selvitro.customer.AppTest
import it.selvitro.customer.R
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.AndroidStrings
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.app.Tab
import it.selvitro.customer.app.WelcomeGate
import it.selvitro.customer.design.DesignGallery
import it.selvitro.customer.app.LocalAppGraph
import androidx.compose.runtime.CompositionLocalProvider
import androidx.activity.compose.setContent
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.screenText
import it.selvitro.customer.waitForText
import it.selvitro.customer.waitWhileAppRuns
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import it.selvitro.customer.waitForTag

/** Jobs 1-4, 6 and 7 (app start, tabs, welcome, update gate, offline, language), run from the launcher. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest : AppTest() {
    /**
     * The rule starts no activity, so each test launches MainActivity itself through launch.
     */
    @get:Rule
    val compose = emptyAppComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * use closes the scenario once body returns or throws.
     */
    private fun launch(body: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
        ).use { scenario ->
            try {
                body(scenario)
            } catch (e: Throwable) {
                // Dumps the visible text so a failed wait shows what was on screen instead.
                println("---- screen at failure ----\n" + compose.screenText())
                throw e
            }
        }

    /**
     * Waits up to 10 seconds for every node showing text to disappear, and fails if any remains.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /** The device's default network gains or loses internet, as ConnectivityManager reports it. */
    private fun network(online: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Reuses the current active network so that the callbacks below refer to the network the
        // app already knows.
        val network = connectivity.activeNetwork!!
        // New capabilities start empty; only the online case adds internet, so offline means no
        // capability at all.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Every registered callback is called by hand, so the app's listener hears the change as
        // it would from the system.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    /** Job 1: the launcher start shows the home from the backend and holds the remote config. */
    @Test
    fun appStartLoadsHomeAndRemoteConfig() = launch {
        compose.pastWelcome()
        compose.waitForText("From the airport to your door")
        // Reads the config the backend was seeded with, to compare against what the app loaded.
        val seeded = TestBackend.server.store.config["android"]!!.jsonObject
        // Waits until the app has fetched the remote config; before that it is null.
        compose.waitWhileAppRuns(10_000) { CustomerAppGraph.current.appState.config != null }
        val android = CustomerAppGraph.current.appState.config?.android
        assertEquals(seeded["storeUrl"]!!.jsonPrimitive.content, android?.storeUrl)
        // The minimum version is compared against a fixed value rather than the seeded one.
        assertEquals("1.4", android?.minVersion)
    }

    /** Job 2: each bottom-bar tab shows its root screen (signed out variants). */
    @Test
    fun bottomTabsSwitchScreens() = launch {
        compose.pastWelcome()
        // Map order is kept: Profile, Messages, Trips, then Explore, so the last step returns to
        // the start tab. Trips shows its signed-out screen.
        mapOf(
            "tab.profile" to "screen.profile",
            "tab.messages" to "screen.messages",
            "tab.trips" to "screen.tripsSignedOut",
            "tab.explore" to "screen.explore",
        ).forEach { (tab, screen) ->
            compose.onNodeWithTag(tab).performClick()
            compose.waitForTag(screen)
        }
    }

    /** A tab change on AppRouter reaches the nav controller, and a back press flows back to the router. */
    @Test
    fun routerTabChangeNavigates() = launch { scenario ->
        compose.pastWelcome()
        val router = CustomerAppGraph.current.router
        // Sets the tab on the idle UI thread; the nav controller must follow the router.
        compose.runOnIdle { router.tab = Tab.PROFILE }
        compose.waitForTag("screen.profile")
        // A back press from Profile returns to Explore, and the router's tab must follow.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForTag("screen.explore")
        compose.runOnIdle { assertEquals(Tab.EXPLORE, router.tab) }
    }

    /** Job 3: the carousel pages through to Get started, and a later launch no longer shows it. */
    @Test
    fun welcomeCarouselShowsOnceOnly() {
        // The first launch shows the carousel, which pages through to Get started.
        launch {
            compose.waitForText("Travel with locals")
            compose.onNodeWithText("Next").performClick()
            compose.waitForText("Your trips, always at hand")
            compose.onNodeWithText("Next").performClick()
            compose.waitForText("Always in touch")
            compose.onNodeWithText("Get started").performClick()
            // Waiting for the last page's text to vanish confirms the carousel closed.
            waitGone("Always in touch")
        }
        // The choice is kept in prefs, which is what lets the next launch skip the carousel.
        assertFalse(WelcomeGate.shouldShow(CustomerAppGraph.current.prefs))
        launch {
            compose.waitForText("From the airport to your door")
            // No Skip node on the second launch shows the carousel did not appear.
            assertEquals(0, compose.onAllNodes(hasText("Skip")).fetchSemanticsNodes().size)
        }
    }

    /** Job 4: a backend minimum above the app's version blocks the app; Update opens the store app. */
    @Test
    fun mandatoryUpdateGateOpensStore() {
        val store = TestBackend.server.store
        val seeded = store.config
        // Copies the android section with minVersion raised to 9.0, above the app's version, so
        // the gate must block.
        val android = JsonObject(seeded["android"]!!.jsonObject + ("minVersion" to JsonPrimitive("9.0")))
        // Replaces the config while holding the store's lock, keeping the change ordered with
        // other code that locks on the store.
        synchronized(store) { store.config = JsonObject(seeded + ("android" to android)) }
        try {
            launch {
                compose.waitForText("Update required")
                compose.onNodeWithText("Update").performClick()
                val intent = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("market://details?id=it.selvitro.app", intent.dataString)
                // The intent names the store app's package explicitly.
                assertEquals("com.android.vending", intent.`package`)
            }
        } finally {
            // Restores the seeded config even if the launch fails, so later tests see the
            // original.
            synchronized(store) { store.config = seeded }
        }
    }

    /** Job 6: losing internet shows the offline banner over the loaded home; regaining it removes it. */
    @Test
    fun offlineBannerFollowsConnectivity() = launch {
        compose.pastWelcome()
        compose.waitForText("From the airport to your door")
        network(online = false)
        // Idling inside the condition lets the network callback's effect reach reachability before
        // it is read.
        compose.waitUntil(5_000) { compose.waitForIdle(); CustomerAppGraph.current.reachability.isOffline }
        compose.waitForText("You're offline. Showing saved information.")
        network(online = true)
        // Regaining internet removes the banner within the 10-second wait.
        waitGone("You're offline. Showing saved information.")
    }

    /**
     * Job 7: Profile -> Language -> Italiano -> Apply stores the per-app locale; once the
     * system applies it (configuration change, activity recreated), the screens read Italian.
     */
    @Test
    fun languageScreenSwitchesToItalian() = launch { scenario ->
        compose.pastWelcome()
        compose.onNodeWithTag("tab.profile").performClick()
        compose.onNodeWithText("Language").performScrollTo().performClick()
        compose.waitForTag("screen.language")
        compose.onNodeWithTag("language.row.it").performScrollTo().performClick()
        compose.onNodeWithTag("language.apply").performScrollTo().performClick()
        compose.waitForTag("screen.profile")
        // Apply stored the per-app locale in the system locale manager.
        assertEquals("it", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        // What the system does on a per-app locale change: new configuration, activity recreated.
        RuntimeEnvironment.setQualifiers("it")
        // Recreating the activity makes the app reread its configuration, as after a real locale
        // change.
        scenario.recreate()
        compose.waitForText("Profilo")
        compose.onNodeWithText("Lingua").performScrollTo().performClick()
        compose.waitForTag("screen.language")
        compose.waitForText("Gli orari sono sempre indicati nell'ora italiana.")
        // The app state picked up the new locale as well.
        assertEquals("it", CustomerAppGraph.current.appState.locale)
    }

    /** The app's Strings format placeholders and choose _one / general by the language's rule. */
    @Test
    fun stringsFormatAndPickPlurals() {
        val en = AndroidStrings(app.resources, "en")
        assertEquals("Version 1.6", en[R.string.profile_version, "1.6"])
        // In English, 1 takes the _one form.
        assertEquals("1 boat", en.count(1, R.string.boat_route_boats_one, R.string.boat_route_boats))
        // In English, 0 takes the general form.
        assertEquals("0 boats", en.count(0, R.string.boat_route_boats_one, R.string.boat_route_boats))
        val it = AndroidStrings(app.resources, "it")
        // In Italian, 3 takes the general form.
        assertEquals("3 barche", it.count(3, R.string.boat_route_boats_one, R.string.boat_route_boats))
        val fr = AndroidStrings(app.resources, "fr")
        // French counts 0 as singular, so the _one form is chosen, unlike English.
        assertEquals("0 bateau", fr.count(0, R.string.boat_route_boats_one, R.string.boat_route_boats))
    }
    /** Job 8: the design gallery (GalleryRoute) shows the kit; its sign-in pill opens the sign-in sheet. */
    @Test
    fun designGalleryOpensSignIn() = launch { scenario ->
        compose.pastWelcome()
        scenario.onActivity {
            // Replaces the activity's content with the gallery, providing the app graph through
            // the composition local.
            it.setContent { CompositionLocalProvider(LocalAppGraph provides CustomerAppGraph.current) { DesignGallery() } }
        }
        compose.waitForText("Harborline")
        // Taps the first node reading Sign in, since more than one may show that text.
        compose.onAllNodes(hasText("Sign in"))[0].performClick()
        // The continue tag shows the sign-in sheet has opened.
        compose.waitForTag("signin.continue")
    }

}
