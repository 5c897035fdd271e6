package it.selvitro.customer.discovery

import it.selvitro.customer.appComposeRule
import it.selvitro.customer.AppTest
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForTag
import org.junit.Rule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.customer.TestBackend
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 14 and 15: the tours hub and one destination's tours. */
@RunWith(RobolectricTestRunner::class)
class ToursJobsTest : AppTest() {
    @get:Rule val compose = appComposeRule()

    /**
     * Jobs 14 and 15: Experiences from the home (signed in, no location) lists the tours, priced per
     * person, and the driver destinations; "Half day" keeps the short tours; one destination opens
     * its own driver tours.
     */
    @Test fun toursHubAndDestination() {
        signIn("discovery.tours@example.com")
        compose.pastWelcome()
        compose.tap("category.chip.experiences")
        compose.see("Pompeii Guided Visit", on = "screen.tours")
        compose.see("45 per person", on = "screen.tours")
        compose.tap("tours.chip.half")
        compose.see("Pompeii Guided Visit", on = "screen.tours")
        compose.tap("tours.chip.half")
        compose.tap("tour.meta.amalfi")
        compose.see("Amalfi Coast by Private Driver", on = "screen.tourmeta")
    }
    /**
     * Job 16: a tour priced on request asks for a quote (a day, a two-word name, a phone); the
     * server stores it as a tender for the tour's operator and the sheet confirms it was sent.
     */
    @Test fun tourQuote() {
        signIn("discovery.quote@example.com")
        deviceAt(SORRENTO_LAT, SORRENTO_LNG)
        compose.pastWelcome()
        compose.tap("category.chip.experiences")
        // The hub lists its tours before the device is located; a tour asks for a quote once the departure is known.
        compose.waitForTag("departure.band")
        compose.tap("tour.request.sorrento-lemon-grove-walk")
        compose.tap("tourquote.day." + LocalDate.now(ZoneId.of("Europe/Rome")).plusDays(2))
        compose.onNodeWithTag("tourquote.name", useUnmergedTree = true).performTextReplacement("Marta Esposito")
        compose.onNodeWithTag("tourquote.phone", useUnmergedTree = true).performTextReplacement("+39 333 7654321")
        compose.tap("tourquote.submit")
        compose.reveal(hasTestTag("tourquote.sent"))
        val tender = TestBackend.server.tenders.single { it.body["name"]?.jsonPrimitive?.content == "Marta Esposito" }
        assertEquals("sorrento-lemon-grove-walk", tender.body["slug"]!!.jsonPrimitive.content)
    }

}
