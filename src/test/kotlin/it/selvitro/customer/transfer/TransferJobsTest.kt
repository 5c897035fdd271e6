package it.selvitro.customer.transfer

import it.selvitro.customer.appComposeRule
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.screenText
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import it.selvitro.customer.waitForTag
import it.selvitro.customer.waitWhileAppRuns

/**
 * Jobs 30-33: quote a transfer, book a driver direct, start a tender, ask for offers on WhatsApp.
 * Each test uses an email of its own: the stand-in server is shared by every test class.
 */
@RunWith(RobolectricTestRunner::class)
class TransferJobsTest : AppTest() {
    @get:Rule
    val compose = appComposeRule()

    private val server get() = TestBackend.server

    private fun fresh(tag: String) = "$tag.${System.nanoTime()}@example.com"

    /** Job 30: both places chosen, the classes are priced from the stand-in's route table. */
    @Test
    fun quoteTransfer() {
        compose.pastWelcome()
        compose.quoteAirportToSorrento()
        compose.waitForText("110", substring = true)
        compose.onNodeWithTag("transfer.submit").assertIsEnabled()
    }

    /** Job 31: signed in, pick the direct driver, pay by card; the Stripe stand-in answers unpaid. */
    @Test
    fun bookDriverDirectUnpaid() {
        compose.pastWelcome()
        val email = fresh("direct")
        signIn(email)
        compose.openDrivers()
        compose.tap("drivers.book")
        compose.fillContact()
        // The button takes taps once the sheet's quote is in: it then shows the amount.
        compose.waitForText("Pay € 33")
        compose.tap("contact.pay")
        val me = server.users.single { it.email == email }
        compose.waitWhileAppRuns { server.bookings.any { it.ownerId == me.id } }
        compose.waitForText("nothing was charged", substring = true)
        compose.waitForTag("contact.error")
        val booking = server.bookings.single { it.ownerId == me.id }
        assertEquals("transfer", booking.vertical)
        assertEquals("awaiting_deposit", booking.status)
        assertTrue(compose.onAllNodes(hasTestTag("drivers.booked")).fetchSemanticsNodes().isEmpty())
    }

    /** Job 32: a guest starts a tender with a driver who only takes offers; its offers screen opens. */
    @Test
    fun startTenderAsGuest() {
        compose.pastWelcome()
        val email = fresh("guest")
        compose.openDrivers()
        compose.tap("drivers.operator.op-vesuvio")
        compose.tap("drivers.tender")
        compose.fillContact(email = email)
        compose.tap("contact.send")
        compose.waitForTag("screen.tenderOffers", 30_000)
        compose.waitWhileAppRuns { server.tenders.any { it.body["email"]?.jsonPrimitive?.content == email } }
        val tender = server.tenders.single { it.body["email"]?.jsonPrimitive?.content == email }
        assertEquals(null, tender.ownerId)
        assertNotNull(tender.guestToken)
        // The guest token the server issued is kept on the device, for the offers screen and the chat.
        assertEquals(tender.guestToken, CustomerAppGraph.current.guestTenders.find(tender.jobId)?.guestToken)
    }

    /** Job 33: offers on WhatsApp: the click is recorded on the server, then WhatsApp opens with its code. */
    @Test
    fun requestOffersOnWhatsApp() {
        compose.pastWelcome()
        compose.openDrivers()
        val before = server.clicks.size
        compose.tap("drivers.whatsapp")
        compose.waitWhileAppRuns { server.clicks.drop(before).any { it["kind"]?.jsonPrimitive?.content == "tender_whatsapp" } }
        val code = server.clicks.drop(before).first { it["kind"]?.jsonPrimitive?.content == "tender_whatsapp" }["code"]!!.jsonPrimitive.content
        val app = shadowOf(compose.activity.application)
        var started: Intent? = null
        try {
            compose.waitWhileAppRuns {
                generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.let { started = it }
                started != null
            }
        } catch (e: Throwable) {
            println("---- no WhatsApp intent; screen ----\n" + compose.screenText()); throw e
        }
        val text = Uri.parse(started!!.dataString).getQueryParameter("text").orEmpty()
        assertTrue(text, text.endsWith("#$code"))
    }
}
