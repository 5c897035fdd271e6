package it.selvitro.customer.trips

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlinx.serialization.json.jsonPrimitive

/** Jobs 50-54: a trip's detail and what it opens (request sheet, operator chat, voucher, rental contract). */
@RunWith(RobolectricTestRunner::class)
class TripDetailJobsTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server get() = TestBackend.server

    /** Signs Giulia in and opens a trip from the Trips tab by its card [tag]. */
    private fun openTrip(tag: String) {
        compose.pastWelcome()
        signIn(GIULIA)
        compose.openTripsTab()
        compose.waitForTag(tag)
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.waitForTag("screen.tripDetail")
        compose.waitForTag("tripDetail.ref")
    }

    /** Job 50: the hero card opens the transfer's detail: reference, route and the assigned driver. */
    @Test
    fun tripDetail() {
        openTrip("trips.hero")
        compose.waitForText("SV-900102", substring = true)
        compose.waitForText("Marco R.", substring = true)
        compose.waitForTag("tripDetail.voucher")
    }

    /** Job 51: "Ask for a change" sends the trimmed message to the operator, who receives it as a change request. */
    @Test
    fun changeRequestToOperator() {
        openTrip("trips.hero")
        compose.onNodeWithTag("tripDetail.change").performScrollTo().performClick()
        compose.waitForTag("tripRequest.text")
        compose.onNodeWithTag("tripRequest.text").performTextInput("  Could we be picked up at 15:00?  ")
        compose.onNodeWithTag("tripRequest.send").performClick()
        compose.waitForTag("tripRequest.sent")
        val thread = server.conversations.single { it.kind == "operator" && it.ref == "SV-900102" }
        val sent = thread.messages.last()
        assertEquals("Could we be picked up at 15:00?", sent.body)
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
        compose.waitUntil(10_000) {
            server.conversations.any { cv -> cv.kind == "operator" && cv.ref == "SV-900102" && cv.messages.any { it.body == "Is a child seat available?" } }
        }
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
        compose.waitUntil(10_000) { pdf.length() > 0 }
        assertTrue(pdf.readText(Charsets.ISO_8859_1).let { it.startsWith("%PDF") && it.contains("Voucher SV-900102") })
    }

}
