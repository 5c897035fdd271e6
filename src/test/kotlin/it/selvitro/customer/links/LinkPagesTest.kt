package it.selvitro.customer.links

import it.selvitro.customer.appComposeRule
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.DeepLink
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.app.Tab
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 68-73: the link flows that show a page (review, tracking, short links, operator, web, trip documents). */
@RunWith(RobolectricTestRunner::class)
class LinkPagesTest : AppTest() {
    @get:Rule
    val compose = appComposeRule()

    private val store get() = TestBackend.server.store

    /** Job 68: a review link takes a 1-5 rating and sends it; sent again it is already reviewed; a bad token is expired. */
    @Test
    fun leaveReview() {
        compose.pastWelcome()
        compose.openLink(DeepLink.ShortReview("rv-capri"), "https://site.example/rv-capri")
        compose.waitForText("Capri Island Boat Tour")
        compose.onNodeWithTag("link.review.send").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithTag("link.review.star4").performScrollTo().performClick()
        compose.onNodeWithTag("link.review.comment").performScrollTo().performTextInput("Lovely day at sea")
        compose.onNodeWithTag("link.review.send").performScrollTo().assertIsEnabled().performClick()
        compose.waitForText("Thank you!")
        val review = TestBackend.server.reviews.last { it["ref"]?.jsonPrimitive?.content == "SV-900101" }
        assertEquals(4, review["rating"]!!.jsonPrimitive.content.toInt())
        assertEquals("android", review["platform"]!!.jsonPrimitive.content)

        // The same link opened again, after closing the flow, finds the booking reviewed.
        compose.onNodeWithTag("link.close").performScrollTo().performClick()
        compose.waitUntil { compose.onAllNodes(hasTestTag("screen.link")).fetchSemanticsNodes().isEmpty() }
        compose.openLink(DeepLink.ShortReview("rv-capri"), "https://site.example/rv-capri")
        compose.waitForText("Already reviewed")
        compose.openLink(DeepLink.Review("no-such-token"), "https://site.example/reviews/new")
        compose.waitForText("Review link expired")
    }

    /** Job 69: public tracking shows the ride's state and Refresh reloads it. */
    @Test
    fun publicTrackingRefreshes() {
        val booking = store.bookings.getValue("SV-900102")
        val before = booking.status
        try {
            compose.pastWelcome()
            compose.openLink(DeepLink.Tracking("SV-900102", "trk-900102"), "https://site.example/track/SV-900102/trk-900102")
            compose.waitForText("Status: Confirmed")
            synchronized(store) { booking.status = "completed" }
            compose.onNodeWithTag("link.tracking.refresh").performScrollTo().performClick()
            compose.waitForText("Status: Completed")
            assertTrue(compose.onAllNodes(hasText("Tracking is not active yet.")).fetchSemanticsNodes().isEmpty())
        } finally {
            synchronized(store) { booking.status = before }
        }
    }

    /** Job 70: a short link resolves to its target, which (not parsing to a flow) opens on the web; a short review code resolves to its form. */
    @Test
    fun shortLinkAndShortReviewResolve() {
        installCustomTabsBrowser()
        compose.pastWelcome()
        compose.openLink(DeepLink.ShortLink("p5001"), "https://site.example/p5001")
        compose.waitForText("Open on the web")
        compose.onNodeWithTag("link.openWeb").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals("https://site.example/app/pay/REQ-5001", started.dataString)

        compose.openLink(DeepLink.ShortReview("rv-vespa"), "https://site.example/rv-vespa")
        compose.waitForText("Vespa Primavera 125")
        compose.waitForText("Value for money")
        compose.onNodeWithTag("link.review.send").assertExists()
    }

    /** Job 71: an operator page link shows the operator's public profile. */
    @Test
    fun operatorPage() {
        compose.pastWelcome()
        compose.openLink(DeepLink.OperatorPage("costiera-drivers"), "https://site.example/operators/costiera-drivers")
        compose.waitForText("Costiera Drivers", substring = true)
    }

    /** Job 72: any other site URL opens in a Custom Tab of the default browser, sharing off. */
    @Test
    fun otherSiteUrlOpensInAppBrowser() {
        installCustomTabsBrowser()
        compose.pastWelcome()
        val url = "https://site.example/en/about"
        compose.openLink(DeepLink.Site(url), url)
        compose.waitForText("Open on the web")
        compose.onNodeWithTag("link.whatsapp").assertExists()
        compose.onNodeWithTag("link.openWeb").performClick()
        val started: Intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
        assertEquals(BROWSER, started.`package`)
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(CustomTabsIntent.SHARE_STATE_OFF, started.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1))
    }

    /**
     * Job 73: a trip-documents link (MainActivity hands it to the Trips tab and router.tripDocuments,
     * not to router.link) opens, once signed in, the trip and over it the rental contract.
     */
    @Test
    fun tripDocumentsLink() {
        compose.pastWelcome()
        signIn("giulia.rossi@example.com")
        val router = CustomerAppGraph.current.router
        compose.runOnUiThread { router.tab = Tab.TRIPS }
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("screen.trips")).fetchSemanticsNodes().isNotEmpty() }
        compose.runOnUiThread { router.tripDocuments = "SV-900104" }
        compose.waitForText("Vehicle rental agreement", timeoutMillis = 15_000)
    }
}
