package it.selvitro.customer.discovery

import it.selvitro.customer.appComposeRule
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.customer.TestBackend
import it.selvitro.customer.signIn
import java.time.LocalDate
import org.junit.Assert.assertEquals
import it.selvitro.customer.AppTest
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.screenText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 10-13, 20 and 21: the category pages, the departure, and boat routes. */
@RunWith(RobolectricTestRunner::class)
class CategoryJobsTest : AppTest() {
    @get:Rule val compose = appComposeRule()

    /**
     * Jobs 10 and 13: boat tours locate the device (the band names the nearest port) and list its
     * boats and the ports near it; another port shows its own routes.
     */
    @Test fun boatToursByPort() {
        deviceAt(SORRENTO_LAT, SORRENTO_LNG)
        compose.pastWelcome()
        compose.tap("category.chip.boat_tours")
        compose.reveal(hasTestTag("departure.band") and hasAnyDescendant(hasText("Sorrento", substring = true)))
        compose.see("Gozzo Sorrentino 9 m", on = "screen.category")
        compose.tap("category.port.positano")
        compose.see("Routes from Positano", on = "screen.category")
        compose.reveal(hasTestTag("category.route.amalfi"))
    }

    /**
     * Jobs 20 and 21: a route from the port lists its boats; one boat's request for the route's full
     * day opens its availability and is sent at the route's price.
     */
    @Test fun boatRouteToRequest() {
        val email = "route21.${System.nanoTime()}@example.com"
        deviceAt(SORRENTO_LAT, SORRENTO_LNG)
        compose.pastWelcome()
        signIn(email)
        compose.tap("category.chip.boat_tours")
        compose.tap("category.route.positano")
        compose.see("Gozzo Sorrentino 9 m", on = "screen.boatRoute")
        compose.tap("boatRoute.boat.gozzo-sorrentino-9m")
        compose.tap("boatRoute.duration.8h")
        compose.tap("boatRoute.request")
        compose.reveal(hasTestTag("sheet.boatAvailability"))
        compose.tap("month.next")
        val month = LocalDate.now().plusMonths(1).toString().take(7)
        compose.tap(isEnabled() and SemanticsMatcher("a day of $month") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("day.$month-") == true })
        compose.tap("boatSheet.cta")
        compose.reveal(hasTestTag("bookingIntent.name"))
        compose.onAllNodes(hasTestTag("bookingIntent.name"))[0].performTextReplacement("Rita Sole")
        compose.onAllNodes(hasTestTag("bookingIntent.phone"))[0].performTextReplacement("+39 333 2223344")
        compose.tap("bookingIntent.request")
        compose.reveal(hasTestTag("bookingIntent.sentTitle"))
        assertEquals(880.0, TestBackend.server.bookings.single { it.email == email }.total, 0.0)
    }

    /** Job 11: stays come in source order, and "Lowest price" puts the cheaper one first. */
    @Test fun staysWithSort() {
        compose.pastWelcome()
        compose.tap("category.chip.stays")
        compose.see("Villa Limoni", on = "screen.category")
        compose.see("Casa Marina", on = "screen.category")
        fun villaFirst() = compose.screenText().let { it.indexOf("Villa Limoni") < it.indexOf("Casa Marina") }
        assertTrue(villaFirst())
        compose.tap("category.sort")
        compose.tap("category.sort.price")
        compose.waitUntil(10_000) { !villaFirst() }
    }

    /** Job 12: scooters, then cars, near where the device is. */
    @Test fun rentalsNearAPlace() {
        deviceAt(SORRENTO_LAT, SORRENTO_LNG)
        compose.pastWelcome()
        compose.tap("category.chip.scooters")
        compose.reveal(hasTestTag("rentals.where") and hasAnyDescendant(hasText("Sorrento", substring = true)))
        compose.reveal(hasTestTag("rentals.card.vespa-primavera-125"))
        compose.onNodeWithTag("rentals.card.fiat-500-hybrid", useUnmergedTree = true).assertDoesNotExist()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.tap("category.chip.cars")
        compose.reveal(hasTestTag("rentals.card.fiat-500-hybrid"))
    }

    /** Job 13: without a location the user searches a place in the departure sheet; the band then names it. */
    @Test fun pickADeparture() {
        compose.pastWelcome()
        compose.tap("category.chip.boat_tours")
        compose.tap("departure.pickManually")
        compose.reveal(hasTestTag("departure.search"))
        // With no query the sheet lists the main places.
        compose.reveal(hasTestTag("departure.place.sorrento"))
        compose.onNodeWithTag("departure.search").performTextInput("posit")
        compose.tap("departure.place.positano")
        compose.reveal(hasTestTag("departure.band") and hasAnyDescendant(hasText("Positano", substring = true)))
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("departure.sheet")).fetchSemanticsNodes().isEmpty() }
    }
}
