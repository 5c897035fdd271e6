package it.selvitro.customer.product

import it.selvitro.customer.appComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import it.selvitro.customer.AppTest
import it.selvitro.customer.app.LaunchOptions
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.screenText
import it.selvitro.customer.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 23-27 from the app's start: Explore's cards open the product page, its bar the booking step. */
@RunWith(RobolectricTestRunner::class)
class ProductJobsTest : AppTest() {
    @get:Rule val compose = appComposeRule()

    private fun openFromExplore(tag: String, title: String) = compose.openFromExplore(tag, title)

    private fun book() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("bookNow.button"), true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("bookNow.button", useUnmergedTree = true).performClick()
        compose.waitForIdle()
    }

    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Job 23: each kind's page shows its own body (stay facts, rental modes, boat routes). */
    @Test
    fun productDetailEachKind() {
        compose.pastWelcome()
        openFromExplore("home.gallery.stays.villa-limoni-sorrento", "Villa Limoni")
        compose.waitForText("Amenities")
        back(); compose.waitForIdle()
        openFromExplore("home.gallery.scooters.vespa-primavera-125", "Vespa Primavera 125")
        compose.waitForText("Pickup or delivery")
        back(); compose.waitForIdle()
        openFromExplore("home.gallery.boats.gozzo-sorrentino-9m", "Gozzo Sorrentino 9 m")
        compose.waitForText("Routes")
        assertTrue(compose.screenText().contains("Check availability"))
        // A launch's `bkProduct kind:slug[@source]` opens the same page.
        assertEquals(
            listOf(ProductRoute("boat", "gozzo-sorrentino-9m", departure = "sorrento")),
            LaunchOptions(product = "boat:gozzo-sorrentino-9m@sorrento").initialRoutes(),
        )
    }

    /** Job 24: a stay's "Request to book" opens the calendar; Continue waits for dates. */
    @Test
    fun stayAvailabilityCalendar() {
        compose.pastWelcome()
        openFromExplore("home.gallery.stays.villa-limoni-sorrento", "Villa Limoni")
        book()
        compose.waitForText("Choose your dates")
        compose.onNodeWithTag("sheet.availability").assertExists()
        compose.onAllNodesWithText("Continue").onFirst().performClick()
        compose.waitForIdle()
        // Without a complete selection the sheet stays open.
        compose.onNodeWithTag("sheet.availability").assertExists()
    }

}

/** Scrolls Explore to the card tagged [tag], taps it and waits for the product's [title]. */
internal fun ComposeTestRule.openFromExplore(tag: String, title: String) {
    // The home's sections arrive from the server; the card is there once they have.
    waitUntil(30_000) { runCatching { onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasTestTag(tag)) }.isSuccess }
    onNodeWithTag(tag).performScrollTo().performClick()
    waitForText(title)
}
