/*
 * Drives the app under Robolectric through the tender flow. It picks an operator that takes offers
 * and sends the contact sheet, then watches, accepts, edits, cancels, relaunches, chats about and
 * claims the resulting tender. Each test taps through the UI by test tag and checks state on the
 * shared TestBackend server. On that server the newest tender is read as the last entry of its
 * tenders list. startTender returns the job id that later lookups use to find the tender.
 */
package it.selvitro.customer.transfer

import it.selvitro.customer.waitWhileAppRuns
import it.selvitro.customer.waitForText
import it.selvitro.customer.appComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import com.stripe.android.paymentsheet.PaymentSheetStandIn
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.signIn
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import it.selvitro.customer.waitForTag

/** Jobs 34-36: a tender's offers, the guest's chat about it, and guest tenders claimed after sign-in. */
@RunWith(RobolectricTestRunner::class)
class TenderJobsTest : AppTest() {
    @get:Rule
    val compose = appComposeRule()

    /**
     * Runs after every test, pass or fail, so the paid answer set in guestTenderClaimedAfterSignIn
     * does not reach the next test's payment sheet.
     */
    @After
    fun unpaid() {
        PaymentSheetStandIn.paid = false
    }

    /**
     * Needs the welcome screen already passed. A null guestEmail leaves the email field untouched,
     * as for a signed-in user. It waits for the status node, not just the screen, so the server
     * has answered before the newest tender is read.
     */
    private fun startTender(guestEmail: String? = null): String {
        compose.openDrivers()
        compose.tap("drivers.operator.op-vesuvio")
        compose.tap("drivers.tender")
        compose.fillContact(email = guestEmail)
        compose.tap("contact.send")
        compose.waitForTag("screen.tenderOffers")
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasTestTag("tender.status")).fetchSemanticsNodes().isNotEmpty()
        }
        // last() throws on an empty list, so a request that never reached the server fails here.
        return TestBackend.server.tenders.last().jobId
    }

    /**
     * Keeps only the tags ending in .choose, in the order the nodes are found, so first() is the
     * offer the tests accept.
     */
    private fun offerTags(): List<String> =
        compose.onAllNodes(tagStarts("tender.offer.")).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.TestTag] }
            .filter { it.endsWith(".choose") }

    /**
     * Nodes without a test tag give null, so they never match.
     */
    private fun tagStarts(prefix: String) =
        androidx.compose.ui.test.SemanticsMatcher("tag starts $prefix") {
            it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.TestTag)?.startsWith(prefix) == true
        }

    /**
     * Job 34: offers arrive; accepting one goes to the card payment (unpaid: the tender waits for
     * it); a second tender is edited (offers withdrawn and quoted again), cancelled and relaunched.
     */
    @Test
    fun watchAcceptEditCancelRelaunch() {
        // Signed in, the tender has an owner, so the contact sheet is filled without an email.
        compose.pastWelcome()
        signIn("giulia.rossi@example.com")
        val jobId = startTender()
        compose.waitUntil(10_000) { offerTags().isNotEmpty() }
        compose.tap(offerTags().first())
        // Accepting is checked on the server: with the payment sheet answering unpaid, the tender
        // stays in awaiting_payment.
        compose.waitWhileAppRuns(10_000) { TestBackend.server.tenders.single { it.jobId == jobId }.status == "awaiting_payment" }
        compose.waitForTag("tender.payHeld")

        // A fresh request for a later slot: edit it, cancel it, relaunch it.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Going back from the payment step must leave the first tender's status as it was.
        TestBackend.server.tenders.single { it.jobId == jobId }.let { assertEquals("awaiting_payment", it.status) }
        compose.waitForTag("screen.transferDrivers")
        // The contact sheet may still be open; only when its send button is missing does the test
        // reopen it through drivers.tender.
        if (compose.onAllNodes(hasTestTag("contact.send")).fetchSemanticsNodes().isEmpty()) compose.tap("drivers.tender")
        compose.tap("contact.send")
        compose.waitForTag("screen.tenderOffers")
        // Waits until the newest tender has a job id other than the first, which shows the second
        // request was created.
        compose.waitWhileAppRuns(10_000) { TestBackend.server.tenders.size >= 1 && TestBackend.server.tenders.last().jobId != jobId }
        val second = TestBackend.server.tenders.last()
        compose.tap("tender.edit")
        compose.tap("edit.pax.plus")
        compose.tap("edit.send")
        // The wait reads second's fields again on each pass; editsLeft reaching 1 shows the server
        // counted one edit.
        compose.waitWhileAppRuns(10_000) { second.editsLeft == 1 }
        // One tap on plus must give 3, so the request started with 2 passengers.
        assertEquals(3, second.body["pax"]!!.jsonPrimitive.content.toInt())
        // The app has its answer once the offers screen shows the edited request.
        compose.waitForText("3 passengers", substring = true)
        compose.tap("tender.cancel")
        // Builds the reason's tag from the wire value of the first CancelReason entry.
        compose.tap("cancel.reason.${it.selvitro.customer.features.transfer.CancelReason.entries.first().wire}")
        compose.tap("cancel.confirm")
        compose.waitWhileAppRuns(10_000) { second.status == "cancelled_by_you" }
        compose.tap("tender.relaunch")
        // relaunchedAs holds the job id of the new tender, which is then looked up and must be
        // collecting offers again.
        compose.waitWhileAppRuns(10_000) { second.relaunchedAs != null }
        val relaunched = TestBackend.server.tenders.single { it.jobId == second.relaunchedAs }
        assertEquals("offers", relaunched.status)
    }

    /** Job 35: a guest writes to the team from the tender's offers screen. */
    @Test
    fun guestTenderChat() {
        compose.pastWelcome()
        // As a guest the contact sheet asks for an email, so one is passed.
        val jobId = startTender(guestEmail = "chat.guest@example.com")
        compose.tap("tender.chat")
        compose.waitForTag("screen.chat")
        compose.type("chat.input", "Can the driver wait 30 minutes?")
        compose.tap("chat.send")
        compose.waitWhileAppRuns(10_000) {
            // Matches on both job id and exact text, so a message on another tender's conversation
            // does not count.
            TestBackend.server.conversations.any { c -> c.jobId == jobId && c.messages.any { it.body == "Can the driver wait 30 minutes?" } }
        }
    }

    /** Job 36: a guest's paid tender is claimed onto the account once that email signs in. */
    @Test
    fun guestTenderClaimedAfterSignIn() {
        compose.pastWelcome()
        val email = "claim.guest@example.com"
        val jobId = startTender(guestEmail = email)
        // Set before accepting, so the payment sheet reports paid for this test only.
        PaymentSheetStandIn.paid = true
        compose.waitUntil(10_000) { offerTags().isNotEmpty() }
        compose.tap(offerTags().first())
        // The sheet answered paid; the payment's webhook reaches the stand-in server.
        val tender = TestBackend.server.tenders.single { it.jobId == jobId }
        // paymentId is set once the app has started the payment; markPaid needs it.
        compose.waitWhileAppRuns(10_000) { tender.paymentId != null }
        // Marks the payment paid on the server, as its webhook would.
        TestBackend.server.markPaid(tender.paymentId!!)
        compose.waitForTag("tender.confirmed")
        compose.onAllNodes(hasText("Booked! You'll find it in your trips."), useUnmergedTree = true).assertCountEquals(1)
        val ref = TestBackend.server.tenders.single { it.jobId == jobId }.ref!!
        // The device's guest store must hold the booking ref under this job id before sign-in.
        assertEquals(ref, CustomerAppGraph.current.guestTenders.find(jobId)?.ref)
        signIn(email)
        // The list empties once sign-in has claimed the guest tenders.
        compose.waitWhileAppRuns(10_000) { CustomerAppGraph.current.guestTenders.all.isEmpty() }
        val user = TestBackend.server.users.single { it.email == email }
        // The claimed booking's owner is the account made for the same email.
        assertEquals(user.id, TestBackend.server.bookings.single { it.ref == ref }.ownerId)
    }
}
