package it.selvitro.customer.trips

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.screenText
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

internal const val GIULIA = "giulia.rossi@example.com"

/** Waits until a node tagged [tag] is on screen. */
internal fun AndroidComposeTestRule<*, *>.waitForTag(tag: String, timeoutMillis: Long = 10_000) = try {
    waitUntil(timeoutMillis) { onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println("---- no $tag; screen ----\n" + screenText()); throw e
}

/** Taps the Trips tab and waits for its screen (signed in or out). */
internal fun AndroidComposeTestRule<*, *>.openTripsTab(signedIn: Boolean = true) {
    onNodeWithTag("tab.trips").performClick()
    waitForTag(if (signedIn) "screen.trips" else "screen.tripsSignedOut", 20_000)
}

/** Jobs 46-49: the Trips tab signed in (upcoming, past, suggestions, alternatives), empty, and signed out. */
@RunWith(RobolectricTestRunner::class)
class TripsJobsTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Job 46: Giulia's seeded bookings show under Upcoming and, after the switch, under Past. */
    @Test
    fun tripsListUpcomingAndPast() {
        compose.pastWelcome()
        signIn(GIULIA)
        compose.openTripsTab()
        compose.waitForText("Naples Airport (NAP) → Sorrento", substring = true)
        compose.waitForTag("trips.row.SV-900104")
        compose.onNodeWithTag("trips.segment.past").performScrollTo().performClick()
        compose.waitForTag("trips.past.SV-900101")
        compose.waitForText("Capri Island Boat Tour", substring = true)
        assertFalse(compose.screenText().contains("Naples Airport (NAP) → Sorrento"))
    }

    /** Job 47: with no trips, the empty state's "Add a booking by reference" claims a booking made with the same email. */
    @Test
    fun emptyStateAddsBookingByReference() {
        val server = TestBackend.server
        val gozzo = server.store.bookings.getValue("SV-900103")
        gozzo.ownerId = null
        server.store.bookings.values.filter { it.email == "marco.bianchi@example.com" }.forEach { it.ownerId = null }
        compose.pastWelcome()
        signIn("marco.bianchi@example.com")
        compose.openTripsTab()
        compose.waitForText("No trips yet")
        compose.onNodeWithTag("trips.empty.link").performScrollTo().performClick()
        compose.waitForTag("find.ref")
        compose.onNodeWithTag("find.ref").performTextInput("SV-900103")
        compose.onNodeWithTag("find.contact").performTextInput("marco.bianchi@example.com")
        compose.onNodeWithTag("find.submit").performScrollTo().performClick()
        compose.waitForText("Gozzo Sorrentino 9 m", substring = true)
        compose.onNodeWithTag("find.submit").performScrollTo().performClick()
        val marco = server.users.single { it.email == "marco.bianchi@example.com" }
        compose.waitUntil(10_000) { gozzo.ownerId == marco.id }
        compose.waitForTag("trips.hero")
        compose.waitForText("Gozzo Sorrentino 9 m", substring = true)
    }

    /** Job 48: a guest sees the signed-out Trips, continues with email and, once signed in, sees the trips. */
    @Test
    fun tripsSignedOutSignsIn() {
        compose.pastWelcome()
        compose.openTripsTab(signedIn = false)
        compose.waitForText("All your trips in one place")
        compose.onNodeWithTag("trips.email").performScrollTo().performClick()
        compose.waitForTag("signin.email")
        compose.onNodeWithTag("signin.email").performTextInput(GIULIA)
        compose.onNodeWithTag("signin.continue").performScrollTo().performClick()
        compose.waitUntil(10_000) { TestBackend.server.lastCode(GIULIA) != null }
        compose.waitForTag("code.field")
        compose.onNodeWithTag("code.field").performTextInput(TestBackend.server.lastCode(GIULIA)!!)
        compose.waitForTag("screen.trips", 15_000)
        compose.waitForText("Naples Airport (NAP) → Sorrento", substring = true)
    }

}
