package it.selvitro.customer.shell

import it.selvitro.customer.emptyAppComposeRule
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.selvitro.customer.AppTest
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.screenText
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import it.selvitro.customer.waitForTag

/** Jobs 58-62: profile (signed in and out), help, privacy and the legal viewer, from the Profile tab. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : AppTest() {
    @get:Rule
    val compose = emptyAppComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Launches the app, passes the welcome carousel and opens the Profile tab. */
    private fun onProfile(body: () -> Unit) =
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
        ).use {
            compose.pastWelcome()
            compose.onNodeWithTag("tab.profile").performClick()
            compose.waitForTag("screen.profile")
            try {
                body()
            } catch (e: Throwable) {
                println("---- screen at failure ----\n" + compose.screenText())
                throw e
            }
        }

    /** Job 58: signed in, Profile shows the account's name and next trip; the trip card opens Trips. */
    @Test
    fun profileHomeShowsIdentityAndNextTrip() {
        signIn("giulia.rossi@example.com")
        onProfile {
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("giulia", substring = true, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.waitForTag("profile.next-trip")
            compose.onNodeWithTag("profile.next-trip").performScrollTo().performClick()
            compose.waitForTag("screen.trips")
        }
    }

    /** Job 59: signed out, Profile invites sign-in and "Rate the app" opens the store app. */
    @Test
    fun profileSignedOutRatesTheApp() = onProfile {
        compose.waitForText("Your Selvitro account")
        // The row shows once the remote config, loaded at start, says the app is listed.
        compose.waitForText("Rate the app")
        compose.onNodeWithText("Rate the app").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=it.selvitro.app", intent.dataString)
    }

    /** Job 60: Help lists the backend FAQ and the search narrows it, ignoring case. */
    @Test
    fun helpFaqSearch() = onProfile {
        compose.onNodeWithText("Help and support").performScrollTo().performClick()
        compose.waitForTag("screen.help")
        compose.waitForText("How do I pay?")
        compose.onNodeWithTag("help.search").performTextInput("WEATHER")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("How do I pay?")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("What if the weather is bad?")
    }

    /** Jobs 61 and 62: Privacy stores the analytics consent, clears data, and opens the terms and the cookie policy. */
    @Test
    fun privacyConsentClearAndLegalDocument() = onProfile {
        compose.onNodeWithText("Privacy and legal").performScrollTo().performClick()
        compose.waitForTag("screen.privacy")
        compose.onNodeWithTag("privacy.analytics").performClick()
        compose.runOnIdle { assertTrue(CustomerAppGraph.current.prefs.getBoolean("consent.analytics")) }
        compose.onNodeWithTag("privacy.clear").performScrollTo().performClick()
        compose.waitForText("The data saved on this device has been removed.")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithTag("legal.row.terms").performScrollTo().performClick()
        compose.waitForText("1. Bookings")
        compose.waitForText("Terms of use")
        compose.onNode(hasContentDescription("Back") and hasAnyAncestor(hasTestTag("screen.legal"))).performClick()
        compose.onNodeWithTag("legal.row.cookies").performScrollTo().performClick()
        compose.waitForText("1. Cookies we use")
    }
}
