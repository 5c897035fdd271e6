package it.selvitro.customer.trips

import it.selvitro.customer.appComposeRule
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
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
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import it.selvitro.customer.waitForTag
import it.selvitro.customer.waitWhileAppRuns

internal const val GIULIA = "giulia.rossi@example.com"

/**
 * Giulia's Trips list as seeded. Other test classes sign her in too and leave bookings and open
 * requests of hers on the one shared stand-in server; open requests come first in her list, so
 * her hero trip would not be the seeded transfer. [park] sets them aside (another owner, or a
 * state the list leaves out) and [restore] gives them back.
 */
internal class SeededTrips {
    private val store = TestBackend.server.store
    private var giulia: String? = null
    private var bookings = emptyList<stubs.server.Booking>()
    private var tenders = emptyMap<stubs.server.Tender, String>()

    fun park() = synchronized(store) {
        // Before her first sign-in she has no account, so nothing of hers can be left over.
        val id = store.auth.users.values.firstOrNull { it.email == GIULIA }?.id ?: return@synchronized
        giulia = id
        bookings = store.bookings.values.filter { it.ownerId == id && it.ref !in SEEDED }.onEach { it.ownerId = "parked" }
        tenders = store.tenders.values.filter { it.ownerId == id && it.ref == null }.associateWith { it.status }
        tenders.keys.forEach { it.status = "parked" }
    }

    fun restore() = synchronized(store) {
        bookings.forEach { it.ownerId = giulia }
        tenders.forEach { (t, status) -> t.status = status }
    }

    private companion object {
        val SEEDED = setOf("SV-900101", "SV-900102", "SV-900104", "SV-900105")
    }
}

/** Taps the Trips tab and waits for its screen (signed in or out). */
internal fun AndroidComposeTestRule<*, *>.openTripsTab(signedIn: Boolean = true) {
    onNodeWithTag("tab.trips").performClick()
    waitForTag(if (signedIn) "screen.trips" else "screen.tripsSignedOut", 30_000)
}

/** Jobs 46-49: the Trips tab signed in (upcoming, past, suggestions, alternatives), empty, and signed out. */
@RunWith(RobolectricTestRunner::class)
class TripsJobsTest : AppTest() {
    @get:Rule
    val compose = appComposeRule()

    private val seeded = SeededTrips()

    @Before
    fun seededTrips() = seeded.park()

    @After
    fun leftoversBack() = seeded.restore()

    /** Job 46: Giulia's seeded bookings show under Upcoming and, after the switch, under Past. */
    @Test
    fun tripsListUpcomingAndPast() {
        compose.pastWelcome()
        signIn(GIULIA)
        compose.openTripsTab()
        compose.waitForText("Naples Airport (NAP) → Sorrento", substring = true)
        // The hero's driver row names the car as the trip detail does.
        compose.waitForText("Mercedes E-Class · FX123AB", substring = true)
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
        compose.waitWhileAppRuns { synchronized(server.store) { gozzo.ownerId == marco.id } }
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
        compose.waitWhileAppRuns { TestBackend.server.lastCode(GIULIA) != null }
        compose.waitForTag("code.field")
        compose.onNodeWithTag("code.field").performTextInput(TestBackend.server.lastCode(GIULIA)!!)
        compose.waitForTag("screen.trips", 30_000)
        compose.waitForText("Naples Airport (NAP) → Sorrento", substring = true)
    }

    /**
     * Job 49: the hero trip's "useful" strip opens the return transfer's quote; a declined tour dated
     * ahead offers alternatives in Past, in a sheet: the other tours of its destination.
     */
    @Test
    fun suggestionsAndAlternatives() {
        val store = TestBackend.server.store
        val capri = store.bookings.getValue("SV-900101")
        val (status, start) = synchronized(store) { capri.status to capri.startDate }
        synchronized(store) {
            capri.status = "declined"
            capri.startDate = LocalDate.now().plusDays(3).toString()
        }
        try {
            compose.pastWelcome()
            signIn(GIULIA)
            compose.openTripsTab()
            compose.waitForTag("trips.useful.sorrento-naples-airport")
            compose.onNodeWithTag("trips.useful").performScrollTo()
            compose.onNodeWithTag("trips.useful.sorrento-naples-airport").performScrollTo().performClick()
            compose.waitForTag("screen.transferQuote")
            compose.waitForText("Naples Airport (NAP)", substring = true)
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForTag("screen.trips")
            compose.onNodeWithTag("trips.segment.past").performScrollTo().performClick()
            compose.waitForTag("trips.alternatives")
            compose.onNodeWithTag("trips.alternatives").performScrollTo().performClick()
            compose.waitForTag("sheet.tripAlternatives")
            compose.waitForText("Similar options you can book now")
            compose.waitForTag("tripAlternatives.pompeii-guided-visit")
            compose.onNodeWithTag("tripAlternatives.sorrento-lemon-grove-walk").assertExists()
            compose.onNodeWithTag("tripAlternatives.capri-island-boat-tour").assertDoesNotExist()
        } finally {
            synchronized(store) {
                capri.status = status
                capri.startDate = start
            }
        }
    }
}
