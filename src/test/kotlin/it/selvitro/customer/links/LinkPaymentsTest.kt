package it.selvitro.customer.links

import it.selvitro.customer.waitWhileAppRuns
import it.selvitro.customer.appComposeRule
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.stripe.android.paymentsheet.PaymentSheetStandIn
import it.selvitro.customer.AppTest
import it.selvitro.customer.TestBackend
import it.selvitro.customer.app.DeepLink
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.screenText
import it.selvitro.customer.waitForText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Offer
import stubs.server.Tender
import java.time.Duration

/** Jobs 63-67: the link flows that end in a payment (unpaid through the Stripe stand-in unless a test pays). */
@RunWith(RobolectricTestRunner::class)
class LinkPaymentsTest : AppTest() {
    @get:Rule
    val compose = appComposeRule()

    private val store get() = TestBackend.server.store
    private fun request(id: String): JsonObject = synchronized(store) { store.requests.getValue(id) }
    private fun JsonObject.str(key: String) = get(key)?.jsonPrimitive?.content

    /** Job 63: a pay link for a grouped request fans out to its group order; a single one pays. */
    @Test
    fun payLinkFansOutToGroupOrPays() {
        compose.pastWelcome()
        compose.openLink(DeepLink.Pay("REQ-5004"), "https://site.example/app/pay/REQ-5004")
        compose.waitForText("Group order")
        compose.onNodeWithTag("link.groupOrder.pay").assertExists()

        PaymentSheetStandIn.paid = true
        try {
            compose.openLink(DeepLink.Pay("REQ-5001"), "https://site.example/app/pay/REQ-5001")
            compose.waitWhileAppRuns(10_000) { synchronized(store) { store.payments.values.any { it.requestId == "REQ-5001" } } }
            val payment = synchronized(store) { store.payments.values.first { it.requestId == "REQ-5001" } }
            // Let the sheet fetch its intent before the payment is marked paid (a paid one has none).
            repeat(15) { compose.waitForIdle(); Thread.sleep(100) }
            TestBackend.server.markPaid(payment.id)
            untilShown("Booking confirmed")
            compose.waitForText("Reference SV-950001")
            assertEquals("paid", request("REQ-5001").str("state"))
        } finally {
            PaymentSheetStandIn.paid = false
        }
    }

    /** Job 64: a group order shows its legs and pays its deposit, unpaid through the stand-in. */
    @Test
    fun groupOrderPaysDeposit() {
        compose.pastWelcome()
        compose.openLink(DeepLink.GroupOrder("GRP-7001"), "https://site.example/app/pay/g/GRP-7001")
        compose.waitForText("Group order")
        assertTrue(Regex("Pay by [A-Z][a-z]{2} \\d{1,2} [A-Z][a-z]{2} 12:00").containsMatchIn(compose.screenText()))
        compose.onNodeWithTag("link.leg.1").assertExists()
        compose.onNodeWithTag("link.groupOrder.pay").performScrollTo().performClick()
        compose.waitForText("Something went wrong")
        val payment = synchronized(store) { store.payments.values.single { it.groupId == "GRP-7001" } }
        assertEquals("deposit", payment.kind)
        assertEquals("requires_payment_method", payment.status)
    }

    /** Job 65: a group offer accepted at a stale price is repriced; accepting the new price books the operator. */
    @Test
    fun groupOfferRepricedThenAccepted() {
        compose.pastWelcome()
        compose.openLink(
            DeepLink.GroupOffer("GRP-7001", offerId = null, operatorId = "op-vesuvio", priceToken = 1.0),
            "https://site.example/app/dispatch-pay/g/GRP-7001?operator=op-vesuvio",
        )
        compose.waitForText("Your offer")
        compose.waitForText("Minivan")
        compose.onNodeWithTag("link.groupOffer.accept").performScrollTo().performClick()
        compose.waitForText("The price has changed")
        compose.onNodeWithTag("link.repriced.accept").performClick()
        compose.waitForText("Group order")
        assertEquals("op-vesuvio", request("REQ-5004").str("operator"))
    }

    /** Job 65: a dispatch-pay link at a changed price asks first, then takes the offer to payment. */
    @Test
    fun dispatchPayRepricedThenAwaitsPayment() {
        val tender = Tender("job_links_1", "transfer", JsonObject(emptyMap()), null, "guest-links-1")
        tender.offers += Offer("of_links_1", "op-costiera", 120.0, "sedan", "Mercedes E-Class")
        synchronized(store) { store.tenders[tender.jobId] = tender }
        compose.pastWelcome()
        compose.openLink(
            DeepLink.DispatchPay("job_links_1", "of_links_1", priceToken = 100.0),
            "https://site.example/app/dispatch-pay/job_links_1?offer=of_links_1",
        )
        compose.waitForText("The price has changed")
        compose.onNodeWithTag("link.repriced.accept").performClick()
        compose.waitForText("Something went wrong")
        assertEquals("awaiting_payment", tender.status)
        assertEquals("of_links_1", tender.acceptedOfferId)
    }

    /** Job 66: a balance link shows what is left and pays it, unpaid through the stand-in. */
    @Test
    fun balancePays() {
        compose.pastWelcome()
        compose.openLink(DeepLink.Balance("REQ-5003"), "https://site.example/app/pay/saldo/REQ-5003")
        compose.waitForText("Pay the balance")
        compose.onNodeWithTag("link.balance.pay").performScrollTo().performClick()
        compose.waitForText("Something went wrong")
        val payment = synchronized(store) { store.payments.values.single { it.requestId == "REQ-5003" } }
        assertEquals("balance", payment.kind)
        assertEquals(112.0, payment.amount, 0.001)
    }

    /** Job 67: the last-minute form checks its fields, stores the details and goes on to payment. */
    @Test
    fun lastMinuteFormSubmits() {
        compose.pastWelcome()
        compose.openLink(DeepLink.LastMinute("REQ-5002"), "https://site.example/app/last-minute/REQ-5002")
        compose.waitForText("Your details")
        compose.onNodeWithTag("link.lm.submit").performScrollTo().performClick()
        compose.waitForText("Enter a valid email address.")
        compose.onNodeWithTag("link.lm.email").performScrollTo().performTextInput("tom.baker@example.com")
        compose.onNodeWithTag("link.lm.pickup").performScrollTo().performTextInput("Piazza Garibaldi 1")
        compose.onNodeWithTag("link.lm.dropoff").performScrollTo().performTextInput("Hotel Tramontano")
        compose.onNodeWithTag("link.lm.submit").performScrollTo().performClick()
        compose.waitForText("Accept the terms to continue.")
        compose.onNodeWithTag("link.lm.terms").performScrollTo().performClick()
        compose.onNodeWithTag("link.lm.submit").performScrollTo().performClick()
        compose.waitForText("Something went wrong")
        val form = request("REQ-5002")["form"]!!.jsonObject
        assertEquals("tom.baker@example.com", form.str("email"))
        assertEquals("Tom Baker", form.str("name"))
        assertTrue(synchronized(store) { store.payments.values.any { it.requestId == "REQ-5002" } })
    }

    /** Runs the main looper's clock on (the payment status is polled once a second) until [text] shows. */
    private fun untilShown(text: String) {
        val deadline = System.currentTimeMillis() + 15_000
        while (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" never showed" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }
}
