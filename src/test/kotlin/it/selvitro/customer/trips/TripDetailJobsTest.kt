/*
 * Signs Giulia in, opens a seeded trip from the Trips tab and drives what its detail screen leads
 * to. It checks each result on the shared TestBackend server or in files the app writes to its
 * cache directory. The seeded helper's park and restore run around every test. openTrip is the
 * common entry; each test then taps one action on the detail. rentalContractSteps changes records
 * in the server store under its lock and puts the handovers back in a finally block.
 */
package it.selvitro.customer.trips

import it.selvitro.customer.appComposeRule
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import it.selvitro.customer.waitForTag
import it.selvitro.customer.waitWhileAppRuns

/** Jobs 50-54: a trip's detail and what it opens (request sheet, operator chat, voucher, rental contract). */
@RunWith(RobolectricTestRunner::class)
class TripDetailJobsTest : AppTest() {
    @get:Rule
    val compose = appComposeRule()

    /**
     * A getter, so each use reads TestBackend.server afresh.
     */
    private val server get() = TestBackend.server

    private val seeded = SeededTrips()

    /**
     * Runs before each test; restore runs after, even when the test fails.
     */
    @Before
    fun seededTrips() = seeded.park()

    @After
    fun leftoversBack() = seeded.restore()

    /** Signs Giulia in and opens a trip from the Trips tab by its card [tag]. */
    private fun openTrip(tag: String) {
        compose.pastWelcome()
        signIn(GIULIA)
        compose.openTripsTab()
        compose.waitForTag(tag)
        // Scrolls first, since the card may sit below the visible part of the list.
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.waitForTag("screen.tripDetail")
        // Waiting for the reference as well means the trip's data has loaded, not only the screen.
        compose.waitForTag("tripDetail.ref")
    }

    /** Job 50: the hero card opens the transfer's detail: reference, route and the assigned driver. */
    @Test
    fun tripDetail() {
        openTrip("trips.hero")
        compose.waitForText("SV-900102", substring = true)
        compose.waitForText("Marco R.", substring = true)
        compose.waitForTag("tripDetail.voucher")
        // Exactly one node in the unmerged tree may show the passenger count, so it must not
        // appear twice on the detail.
        compose.onAllNodes(hasText("2 passengers", substring = true), useUnmergedTree = true).assertCountEquals(1)
    }

    /** Job 51: "Ask for a change" sends the trimmed message to the operator, who receives it as a change request. */
    @Test
    fun changeRequestToOperator() {
        openTrip("trips.hero")
        compose.onNodeWithTag("tripDetail.change").performScrollTo().performClick()
        compose.waitForTag("tripRequest.text")
        // The padded text is what the test types; the server must receive it trimmed.
        compose.onNodeWithTag("tripRequest.text").performTextInput("  Could we be picked up at 15:00?  ")
        compose.onNodeWithTag("tripRequest.send").performClick()
        compose.waitForTag("tripRequest.sent")
        // single fails if there is no operator thread for this ref, or more than one.
        val thread = server.conversations.single { it.kind == "operator" && it.ref == "SV-900102" }
        val sent = thread.messages.last()
        assertEquals("Could we be picked up at 15:00?", sent.body)
        // The kind marks it as a change request rather than a plain chat message.
        assertEquals("change", sent.kind)
    }

    /** Job 52: "Message the operator" opens the operator thread; a message sent there reaches the server. */
    @Test
    fun chatWithOperator() {
        openTrip("trips.hero")
        compose.onNodeWithTag("tripDetail.chat").performScrollTo().performClick()
        compose.waitForTag("chat.input")
        compose.onNodeWithTag("chat.input").performTextInput("Is a child seat available?")
        compose.onNodeWithTag("chat.send").performClick()
        compose.waitWhileAppRuns {
            server.conversations.any { cv -> cv.kind == "operator" && cv.ref == "SV-900102" && cv.messages.any { it.body == "Is a child seat available?" } }
        }
        // After the server has the message, the chat on screen must show it too.
        compose.waitForText("Is a child seat available?")
    }

    /** Job 53: the voucher shows its fields and downloads its PDF. */
    @Test
    fun voucher() {
        openTrip("trips.hero")
        compose.onNodeWithTag("tripDetail.voucher").performScrollTo().performClick()
        compose.waitForTag("voucher.fields")
        compose.waitForText("SV-900102", substring = true)
        val pdf = File(compose.activity.cacheDir, "voucher-SV-900102.pdf")
        // The wait is on file size, so a file that exists but is still empty is not yet ready.
        compose.waitWhileAppRuns { pdf.length() > 0 }
        // ISO-8859-1 maps every byte to one character, so the PDF's raw text can be searched
        // whatever bytes it holds.
        assertTrue(pdf.readText(Charsets.ISO_8859_1).let { it.startsWith("%PDF") && it.contains("Voucher SV-900102") && it.contains("-> Sorrento") })
    }

    /**
     * Job 54: the rental contract of the scooter booking: submit the licence, upload both sides,
     * accept and sign, then open the signed PDF and the handover report (each handed to the share sheet).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rentalContractSteps() {
        val store = server.store
        val rental = store.bookings.getValue("SV-900104")
        val handovers = synchronized(store) {
            // Clears licence, documents and signature so the contract starts again from its first
            // step.
            rental.licence = null; rental.documents.clear(); rental.signedAt = null
            // also returns SV-900104's own handovers, to be restored later, while SV-900105's
            // handovers are given to it so a handover report can be opened.
            rental.handovers.also { rental.handovers = store.bookings.getValue("SV-900105").handovers }
        }
        try {
            openTrip("trips.row.SV-900104")
            // The contract card shows once its availability has loaded.
            compose.waitForTag("tripDetail.contract")
            compose.onNodeWithTag("tripDetail.contract").performScrollTo().performClick()
            compose.waitForTag("rc.licence.holder")
            compose.waitForText("Vehicle rental agreement")

            // Licence.
            compose.onNodeWithTag("rc.licence.holder").performScrollTo().performTextInput("Giulia Rossi")
            compose.onNodeWithTag("rc.licence.number").performScrollTo().performTextInput("ab 123-4567")
            compose.onNodeWithTag("rc.licence.cat.A1").performScrollTo().performClick()
            compose.onNodeWithTag("rc.licence.expiry").performScrollTo().performTextInput("2035-01-31")
            compose.onNodeWithTag("rc.licence.birth").performScrollTo().performTextInput("1990-05-04")
            compose.onNodeWithTag("rc.licence.submit").performScrollTo().performClick()
            compose.waitWhileAppRuns { synchronized(store) { rental.licence != null } }
            // The number typed as "ab 123-4567" is stored uppercased and without its space.
            assertEquals("AB123-4567", rental.licence!!["number"]!!.jsonPrimitive.content)

            // Both licence sides, picked through the system picker.
            val photo = File(compose.activity.cacheDir, "licence.jpg")
            // Writes a 64×40 blue JPEG to the cache, which is returned as the picked file for both
            // sides.
            photo.outputStream().use { out ->
                Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            val shadow = shadowOf(compose.activity)
            for (side in listOf("licence_front", "licence_back")) {
                // Waits until this side's upload button is enabled before tapping it.
                compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("rc.upload.$side") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithTag("rc.upload.$side").performScrollTo().performClick()
                // Robolectric records the picker launched for result; the test answers it with
                // RESULT_OK and the photo's file URI.
                compose.waitWhileAppRuns { shadow.peekNextStartedActivityForResult() != null }
                val pick = shadow.nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
                shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
                // The side's name appears in documents once the server has stored that upload.
                compose.waitWhileAppRuns { synchronized(store) { side in rental.documents } }
            }

            // Accept both, sign on the pad.
            compose.waitForTag("rc.acceptAll")
            compose.onNodeWithTag("rc.acceptAll").performScrollTo().performClick()
            compose.onNodeWithTag("rc.acceptSpecific").performScrollTo().performClick()
            // A diagonal swipe across the pad draws a stroke, so there is a signature to submit.
            compose.onNodeWithTag("rc.signature").performScrollTo().performTouchInput {
                swipe(Offset(width * 0.2f, height * 0.3f), Offset(width * 0.8f, height * 0.7f), 300)
            }
            compose.onNodeWithTag("rc.sign").performScrollTo().performClick()
            compose.waitWhileAppRuns { synchronized(store) { rental.signedAt != null } }
            compose.waitForTag("rc.signed")

            // The signed PDF, then the handover report, each to the share sheet.
            shadow.clearNextStartedActivities()
            compose.onNodeWithTag("rc.pdf").performScrollTo().performClick()
            compose.waitWhileAppRuns { shadow.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
            assertTrue(File(compose.activity.cacheDir, "contract-SV-900104.pdf").readText(Charsets.ISO_8859_1).contains("Signed by Giulia Rossi"))
            shadow.clearNextStartedActivities()
            // Matches the button text only inside the pickup handover section.
            val report = hasText("Open the handover report") and hasAnyAncestor(hasTestTag("rc.handover.pickup"))
            compose.waitUntil(20_000) { compose.onAllNodes(report and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(report).performScrollTo().performClick()
            compose.waitWhileAppRuns { shadow.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
            assertTrue(File(compose.activity.cacheDir, "handover-SV-900104-pickup.pdf").readText(Charsets.ISO_8859_1).let { it.contains("Handover report") && it.contains("Booking SV-900104") })
        } finally {
            // Gives SV-900104 back its own handovers whether or not the test passed.
            synchronized(store) { rental.handovers = handovers }
        }
    }
}
