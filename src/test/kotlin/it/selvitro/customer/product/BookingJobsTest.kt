package it.selvitro.customer.product

import it.selvitro.customer.appComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.stripe.android.paymentsheet.PaymentSheetStandIn
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import it.selvitro.customer.waitForTag
import it.selvitro.customer.waitWhileAppRuns
import it.selvitro.customer.screenText
import it.selvitro.customer.api.PlaceRef
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.Departure
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.trips.openTripsTab
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Booking
import java.time.Instant
import java.time.LocalDate

/**
 * Jobs 25-29 from the app's start, signed in: a boat request, a car tender, a scooter rental with
 * delivery, a tour booking and a tour with the coach hop. Payments end unpaid (Stripe stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class BookingJobsTest : AppTest() {
    @get:Rule val compose = appComposeRule()

    @After
    fun unpaid() {
        PaymentSheetStandIn.paid = false
    }

    /** A traveller of this test only: the shared server keeps every other test's state. */
    private fun traveller(job: String) = "$job.${System.nanoTime()}@example.com"

    private fun tagStartsWith(prefix: String) = SemanticsMatcher("TestTag starts with '$prefix'") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }

    private fun tagOf(matcher: SemanticsMatcher, pick: (List<String>) -> String): String {
        compose.waitUntil(30_000) { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        val tags = compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
        return pick(tags)
    }

    /** Waits for the node tagged [tag] to be there and enabled, then clicks it through its action. */
    private fun tap(tag: String, timeout: Long = 30_000) {
        runCatching { compose.waitUntil(timeout) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { println("[BookingJobsTest] no '$tag'; screen:\n" + compose.screenText()); throw it }
        compose.onAllNodes(hasTestTag(tag) and isEnabled())[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun type(tag: String, text: String) {
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasTestTag(tag))[0].performTextReplacement(text)
        compose.waitForIdle()
    }

    /** The bookings the stand-in holds for [email], once [until] holds of them. */
    private fun bookingsOf(email: String, until: (List<Booking>) -> Boolean): List<Booking> {
        compose.waitWhileAppRuns { until(TestBackend.server.bookings.filter { it.email == email }) }
        return TestBackend.server.bookings.filter { it.email == email }
    }

    private fun start(email: String, tag: String, title: String, before: () -> Unit = {}) {
        compose.pastWelcome()
        signIn(email)
        before()
        compose.openFromExplore(tag, title)
    }

    private fun List<JsonObject>.row(kind: String) = single { it["kind"]?.jsonPrimitive?.content == kind }

    /** Job 25: boat page, availability sheet (next month's day), then the request with name and phone. */
    @Test
    fun bookBoatRequest() {
        val email = traveller("boat25")
        start(email, "home.gallery.boats.gozzo-sorrentino-9m", "Gozzo Sorrentino 9 m")
        tap("bookNow.button")
        compose.waitForTag("sheet.boatAvailability")
        tap("month.next")
        val month = LocalDate.now().plusMonths(1).toString().take(7)
        // A day still free (the stand-in boat takes one booking a day), late in the month.
        val day = tagOf(tagStartsWith("day.$month-")) { it.last() }
        tap(day)
        tap("boatSheet.cta")
        compose.waitForTag("sheet.bookingIntent")
        type("bookingIntent.name", "Bruna Ferri")
        type("bookingIntent.phone", "+39 333 1234567")
        tap("bookingIntent.request")
        compose.waitForTag("bookingIntent.sentTitle")
        val booking = bookingsOf(email) { it.isNotEmpty() }.single()
        assertEquals("gozzo-sorrentino-9m", booking.productSlug)
        assertEquals(day.removePrefix("day."), booking.startDate)
        assertEquals("+393331234567", booking.phone)
        assertEquals("Ferri", booking.lastName)
    }

    /** Job 26 (rental): a car on request offers "Ask local operators"; the tender opens its offers. */
    @Test
    fun carRentalTender() {
        val email = traveller("tender26")
        start(email, "home.gallery.cars.fiat-500-hybrid", "Fiat 500 Hybrid")
        // Its delivery zones are in: the page has settled.
        compose.waitForTag("rentalDelivery.mode.pickup")
        tap("bookNow.button")
        compose.waitForTag("sheet.rentalRequest")
        tap("rentalCheckout.requirements")
        type("rentalCheckout.name", "Carlo Neri")
        type("rentalCheckout.phone", "+39 333 7654321")
        // The car is on request: once quoted, its sheet offers the live tender.
        compose.waitForTag("rentalCheckout.total")
        compose.waitForText("Ask local operators")
        tap("verticalTender.cta")
        compose.waitForTag("screen.tenderOffers")
        compose.waitForTag("tender.status")
        val user = TestBackend.server.users.first { it.email == email }
        val tender = TestBackend.server.tenders.single { it.ownerId == user.id }
        assertEquals("rental", tender.kind)
        assertEquals("fiat-500-hybrid", tender.body["item"]?.jsonObject?.get("slug")?.jsonPrimitive?.content)
        assertTrue(tender.offers.isNotEmpty())
        // The header names the rental's pickup, not when it was asked for.
        val pickup = tender.body["item"]!!.jsonObject["rental"]!!.jsonObject["pickupAt"]!!.jsonPrimitive.content
        compose.waitForText(DateLabels.weekdayDayMonthTime(Instant.parse(pickup), "en"), substring = true)
        // The offer's split names the operator, not a driver.
        compose.waitForText("to the operator", substring = true)
        // Choosing an offer books the car for that pickup day; Trips shows it as a car rental at the car's place.
        tap("tender.offer.${tender.offers.first().offerId}.choose")
        val booking = bookingsOf(email) { it.isNotEmpty() }.single()
        assertEquals(Instant.parse(pickup).atZone(java.time.ZoneId.of("Europe/Rome")).toLocalDate().toString(), booking.startDate)
        compose.waitForTag("tender.payHeld")
        repeat(2) { compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        compose.openTripsTab()
        compose.waitForText("Car rental · Fiat 500 Hybrid, Sorrento")
    }

    /** Job 26 signed out: sign-in is dismissed after "Ask local operators"; signing in for the request sends the request. */
    @Test
    fun carRequestSignsInForTheRequest() {
        val email = traveller("request26")
        compose.pastWelcome()
        compose.openFromExplore("home.gallery.cars.fiat-500-hybrid", "Fiat 500 Hybrid")
        compose.waitForTag("rentalDelivery.mode.pickup")
        tap("bookNow.button")
        tap("rentalCheckout.requirements")
        type("rentalCheckout.name", "Carlo Neri")
        type("rentalCheckout.phone", "+39 333 7654321")
        compose.waitForText("Ask local operators")
        tap("verticalTender.cta")
        tap("signin.close")
        tap("rentalCheckout.submit")
        type("signin.email", email)
        tap("signin.continue")
        compose.waitWhileAppRuns { TestBackend.server.lastCode(email) != null }
        type("code.field", TestBackend.server.lastCode(email)!!)
        assertEquals("fiat-500-hybrid", bookingsOf(email) { it.isNotEmpty() }.single().productSlug)
        val user = TestBackend.server.users.first { it.email == email }
        assertTrue(TestBackend.server.tenders.none { it.ownerId == user.id })
    }

    /** Job 27: scooter with delivery to an address, rental sheet, request and the (unpaid) deposit. */
    @Test
    fun scooterRentalWithDelivery() {
        val email = traveller("rent27")
        start(email, "home.gallery.scooters.vespa-primavera-125", "Vespa Primavera 125")
        tap("rentalDelivery.mode.delivery")
        tap("rentalDelivery.zone.positano")
        type("rentalDelivery.address", "Via Pasitea 40")
        tap("bookNow.button")
        compose.waitForTag("sheet.rentalRequest")
        compose.waitForText("Positano", substring = true)
        repeat(3) { tap("rentalCheckout.day.plus") }
        tap("rentalCheckout.days.plus")
        tap("rentalCheckout.requirements")
        type("rentalCheckout.name", "Dario Galli")
        type("rentalCheckout.phone", "+39 333 1112223")
        compose.waitForTag("rentalCheckout.total")
        tap("rentalCheckout.submit")
        val booking = bookingsOf(email) { it.isNotEmpty() }.single()
        assertEquals("vespa-primavera-125", booking.productSlug)
        assertEquals(LocalDate.now(java.time.ZoneId.of("Europe/Rome")).plusDays(4).toString(), booking.startDate)
        assertEquals("Via Pasitea 40", booking.details.row("delivery")["value"]?.jsonPrimitive?.content)
        // The deposit sheet answers unpaid: the request stands, awaiting its deposit.
        assertEquals("awaiting_deposit", booking.status)
        compose.waitForTag("rentalCheckout.error")
    }

    /** Jobs 28 and 24 (tour half): date strip and party size, operator, details, then the deposit. */
    @Test
    fun bookTour() {
        val email = traveller("tour28")
        start(email, "home.gallery.experiences.capri-island-boat-tour", "Capri Island Boat Tour")
        tap("bookNow.button")
        compose.waitForTag("flow.tour")
        // The third free day of the strip, and three people.
        val day = tagOf(tagStartsWith("tourRequest.day.")) { it[minOf(2, it.lastIndex)] }
        tap(day)
        tap("tourRequest.seats.plus")
        tap("tour.continue1")
        compose.waitForTag("tour.operator.of-capri-azzurra")
        tap("tour.continue2")
        type("tourRequest.name", "Elena Conti")
        type("tourRequest.phone", "3337778899")
        compose.waitForText("The deposit is paid online; the rest goes to", substring = true)
        tap("tourRequest.send")
        val booking = bookingsOf(email) { it.isNotEmpty() }.single()
        assertEquals("capri-island-boat-tour", booking.productSlug)
        assertEquals(day.removePrefix("tourRequest.day."), booking.startDate)
        assertEquals(3, booking.guests)
        assertEquals("awaiting_deposit", booking.status)
        compose.waitForTag("tourRequest.error")
    }

    /**
     * Job 29: a traveller whose departure is set (Nearby) adds the tour page's coach hop, moves its
     * boarding point, and books with the pickup address.
     */
    @Test
    fun tourWithTransport() {
        val email = traveller("visit29")
        start(email, "home.gallery.experiences.capri-island-boat-tour", "Capri Island Boat Tour") {
            CustomerAppGraph.current.departure.choose(PlaceRef("naples-station", "Napoli Centrale station"), Departure.Origin.MANUAL)
        }
        tap("visit.transport.toggle")
        tap("visit.transport.change")
        compose.waitForTag("sheet.visitDepartures")
        tap("visit.departure.naples-airport")
        compose.waitForText("Naples Airport (NAP)", substring = true)
        // The hop is quoted from the new boarding point.
        compose.waitForTag("visit.transport.price")
        tap("bookNow.button")
        compose.waitForTag("flow.tour")
        tap("tour.continue1")
        tap("tour.continue2")
        type("tourRequest.name", "Fabio Moretti")
        type("tourRequest.phone", "3334445566")
        type("tourRequest.pickupAddress", "Hotel Vesuvio, Via Partenope 45")
        tap("tourRequest.send")
        val booking = bookingsOf(email) { it.isNotEmpty() }.single()
        assertEquals("capri-island-boat-tour", booking.productSlug)
        val leg = booking.details.row("transport")
        assertEquals("Naples Airport (NAP)", leg["label"]?.jsonPrimitive?.content)
        assertEquals("Hotel Vesuvio, Via Partenope 45", leg["value"]?.jsonPrimitive?.content)
    }
}
