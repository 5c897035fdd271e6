/*
 * Checks LinkFlowModel and LastMinuteForm directly, with no app or server running. FakeLinks
 * implements LinksApi and answers the network calls. Each case builds a fresh model around one
 * deep link and drives it with start, acceptGroupOffer, acceptNewPrice or sendReview, then reads
 * the stage, outcome or link that results. The fake's mutable fields are shared by every model
 * built within one test, so a case sets them just before the call that reads them. payOutcome and
 * reviewOutcome are checked on their own as plain mappings from ApiError to LinkOutcome.
 */
package it.selvitro.customer.links

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.BalanceInfo
import it.selvitro.customer.api.GroupOffer
import it.selvitro.customer.api.GroupOfferAccept
import it.selvitro.customer.api.GroupOrder
import it.selvitro.customer.api.LastMinuteForm
import it.selvitro.customer.api.LinkAccept
import it.selvitro.customer.api.LinkPayStep
import it.selvitro.customer.api.LinkPayment
import it.selvitro.customer.api.LinkSummary
import it.selvitro.customer.api.LinksApi
import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.api.PaymentStatus
import it.selvitro.customer.api.PublicTracking
import it.selvitro.customer.api.ReviewForm
import it.selvitro.customer.app.DeepLink
import it.selvitro.customer.app.IncomingLink
import it.selvitro.customer.features.links.LinkFlowModel
import it.selvitro.customer.features.links.LinkOutcome
import it.selvitro.customer.features.links.LinkStage
import it.selvitro.customer.features.transfer.TransferPayResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the link flows rest on: form checks, review rating bounds, accept and pay outcome mapping. */
class LinkRulesTest {
    /**
     * This is the payment that an awaiting_payment dispatch answer carries. Its ref "SV-1" is the
     * reference paymentResultMapping expects whenever the payer returns Paid or Pending without
     * one of its own.
     */
    private val setup = PaymentSetup(
        paymentId = "pay_1", amount = 42.0, amountCents = 4200, currency = "EUR", captureMethod = "automatic",
        customerId = "cus_1", customerSessionClientSecret = "cuss_1", ref = "SV-1",
    )

    /** Answers only what a case sets; every other call fails as an unexpected call would. */
    private class FakeLinks : LinksApi {
        // accept and dispatch are returned with !!, so a case that reaches acceptGroupOffer or
        // dispatchPayLink without setting them fails with a NullPointerException.
        var accept: GroupOfferAccept? = null
        var dispatch: LinkAccept? = null
        // When form is null, reviewForm throws ApiError.NotFound, which is how the last review
        // case reaches the expired outcome.
        var form: ReviewForm? = null
        // submitReview records the rating before it throws submitError. ratings therefore lists
        // every rating that reached the API, including the ones that failed.
        var submitError: Exception? = null
        val ratings = mutableListOf<Int>()
        override suspend fun lastMinuteLink(requestId: String, signedIn: Boolean) =
            LinkSummary(requestId = requestId, state = "open", fromName = "A", toName = "B")
        // error("unused") throws IllegalStateException, so a case that strays into a call it never
        // set up fails instead of going on with made-up data.
        override suspend fun linkTarget(code: String): String = error("unused")
        override suspend fun listedBook(query: String, signedIn: Boolean): String = error("unused")
        override suspend fun paymentStatus(paymentId: String, guestToken: String?): PaymentStatus = error("unused")
        override suspend fun stripeIntent(paymentId: String, guestToken: String?): String = error("unused")
        override suspend fun publicTracking(bookingId: String, token: String): PublicTracking = error("unused")
        override suspend fun reviewForm(token: String) = form ?: throw ApiError.NotFound
        override suspend fun reviewToken(code: String): String = error("unused")
        override suspend fun submitReview(token: String, rating: Int, comment: String, categories: List<String>, showName: Boolean) {
            ratings += rating
            submitError?.let { throw it }
        }
        // Any group id gets the same open order, with a deposit of 10 out of a total of 30.
        override suspend fun groupOrder(groupId: String, signedIn: Boolean) =
            GroupOrder(paymentGroupId = groupId, leadRequestId = "REQ-1", state = "open", deposit = 10.0, total = 30.0)
        override suspend fun groupOffer(groupId: String, offerId: String?, operatorId: String?, signedIn: Boolean): GroupOffer = error("unused")
        override suspend fun acceptGroupOffer(groupId: String, offerId: String?, operatorId: String?, priceToken: Double?, signedIn: Boolean) = accept!!
        override suspend fun payGroupOrder(groupId: String, signedIn: Boolean): LinkPayment = error("unused")
        override suspend fun dispatchPayLink(jobId: String, offerId: String?, priceToken: Double?, signedIn: Boolean) = dispatch!!
        override suspend fun payLink(requestId: String, signedIn: Boolean): LinkPayStep = error("unused")
        override suspend fun submitLastMinute(requestId: String, form: LastMinuteForm, signedIn: Boolean): LinkPayStep = error("unused")
        override suspend fun balance(requestId: String, signedIn: Boolean): BalanceInfo = error("unused")
        override suspend fun payBalance(requestId: String, signedIn: Boolean): LinkPayment = error("unused")
    }

    /**
     * Wires the fake in as the API provider, a lambda that answers false, and a payer that ignores
     * both its arguments and returns paid. By default paid is Failed(null).
     */
    private fun model(link: DeepLink, api: FakeLinks, paid: TransferPayResult = TransferPayResult.Failed(null)) =
        LinkFlowModel(IncomingLink(link, "https://site.example/x"), { api }, { false }, { _, _ -> paid })

    /**
     * firstError names the first field that fails, in a fixed order. The name " A " trims to one
     * character, so it fails as "nome" before the bad phone is checked.
     */
    @Test
    fun lastMinuteFormChecks() {
        val ok = LastMinuteForm(name = "Tom Baker", phone = "+39 333 1234567", pickupAddress = "Via Roma 1",
            dropoffAddress = "Hotel Sole", acceptedTerms = true)
        assertNull(ok.firstError)
        assertEquals("nome", ok.copy(name = " A ", phone = "123").firstError)
        // The email is only checked when needsEmail is set, so "bad" passes here. With needsEmail
        // set, "tom@example" fails and a padded valid address is trimmed and passes.
        assertNull(ok.copy(email = "bad").firstError)
        assertEquals("email", ok.copy(needsEmail = true, email = "tom@example").firstError)
        assertNull(ok.copy(needsEmail = true, email = " tom@example.com ").firstError)
        // A phone needs a leading "+" and a bounded number of digits. "+1234567" (7 digits)
        // passes, while "+123456" (6) and "+123456789012345678" (17) fail.
        assertEquals("telefono", ok.copy(phone = "3331234567").firstError)
        assertEquals("telefono", ok.copy(phone = "+123456").firstError)
        assertEquals("telefono", ok.copy(phone = "+123456789012345678").firstError)
        assertNull(ok.copy(phone = "+1234567").firstError)
        // Addresses are trimmed before their length is checked: " ab " becomes "ab", two
        // characters, which is too short.
        assertEquals("pickup", ok.copy(pickupAddress = " ab ").firstError)
        assertEquals("dropoff", ok.copy(dropoffAddress = "ab").firstError)
        // A flight pickup needs either a pickupValue or pickupUnknown set.
        assertEquals("numeroVolo", ok.copy(pickupType = "flight").firstError)
        assertNull(ok.copy(pickupType = "flight", pickupUnknown = true).firstError)
        assertNull(ok.copy(pickupType = "flight", pickupValue = "U2 123").firstError)
        assertEquals("termini", ok.copy(acceptedTerms = false).firstError)
        // The email is sent only when the request asks for it.
        assertTrue("email" !in ok.json())
        // json() strips the spaces from the phone: "+39 333 1234567" becomes "+393331234567".
        // trim('"') removes the quotes that the JSON string's toString keeps.
        assertEquals("+393331234567", ok.json()["phone"].toString().trim('"'))
    }

    /**
     * Conflict codes map by their text, and "too_late:2h" shows that anything after the prefix is
     * ignored. An unknown conflict code gives Closed. Unavailable maps to Pending only for
     * "payment_processing"; anything else gives Failed.
     */
    @Test
    fun payOutcomeMapping() {
        fun out(e: Exception) = LinkFlowModel.payOutcome(e)
        assertEquals(LinkOutcome.NotFound, out(ApiError.NotFound))
        assertEquals(LinkOutcome.Expired, out(ApiError.Conflict("expired")))
        assertEquals(LinkOutcome.NoBalance, out(ApiError.Conflict("no_balance")))
        assertEquals(LinkOutcome.TooLate, out(ApiError.Conflict("too_late:2h")))
        assertEquals(LinkOutcome.AlreadyPaid, out(ApiError.Conflict("already_paid")))
        assertEquals(LinkOutcome.Pending(""), out(ApiError.Conflict("payment_processing")))
        assertEquals(LinkOutcome.GroupOrder, out(ApiError.Conflict("group_order")))
        assertEquals(LinkOutcome.Closed, out(ApiError.Conflict("whatever")))
        assertEquals(LinkOutcome.Pending(""), out(ApiError.Unavailable("payment_processing")))
        assertEquals(LinkOutcome.Failed, out(ApiError.Unavailable("maintenance")))
        assertEquals(LinkOutcome.Failed, out(ApiError.Server(500)))
        // Reviews treat NotFound and a 410 as an expired link, while a 500 stays Failed.
        assertEquals(LinkOutcome.ReviewExpired, LinkFlowModel.reviewOutcome(ApiError.NotFound))
        assertEquals(LinkOutcome.ReviewExpired, LinkFlowModel.reviewOutcome(ApiError.Server(410)))
        assertEquals(LinkOutcome.Failed, LinkFlowModel.reviewOutcome(ApiError.Server(500)))
    }

    /**
     * Every call to ended builds a new model. Its start gets awaiting_payment together with setup,
     * runs the payer and settles in an Outcome stage. Paid(null) and Pending(null) fall back to
     * setup.ref, so both show "SV-1".
     */
    @Test
    fun paymentResultMapping() = runBlocking {
        val api = FakeLinks().apply { dispatch = LinkAccept("awaiting_payment", payment = setup) }
        fun ended(result: TransferPayResult): LinkOutcome {
            val m = model(DeepLink.DispatchPay("job", "of", null), api, result)
            runBlocking { m.start() }
            return (m.stage as LinkStage.Outcome).outcome
        }
        assertEquals(LinkOutcome.Booked("SV-9"), ended(TransferPayResult.Paid("SV-9")))
        assertEquals(LinkOutcome.Booked("SV-1"), ended(TransferPayResult.Paid(null)))
        assertEquals(LinkOutcome.Pending("SV-1"), ended(TransferPayResult.Pending(null)))
        assertEquals(LinkOutcome.Canceled, ended(TransferPayResult.Canceled))
        assertEquals(LinkOutcome.Failed, ended(TransferPayResult.Failed("unpaid")))
    }

    /**
     * stageFor sets the dispatch answer and then starts a new model. A "repriced" answer with no
     * newTotal gives Closed. "awaiting_payment" without a payment gives Failed. "needs_details"
     * reaches the LastMinute stage only when it carries a requestId.
     */
    @Test
    fun dispatchPayOutcomeMapping() = runBlocking {
        val api = FakeLinks()
        suspend fun stageFor(res: LinkAccept): LinkStage {
            api.dispatch = res
            return model(DeepLink.DispatchPay("job", "of", null), api).also { it.start() }.stage
        }
        assertEquals(LinkStage.Outcome(LinkOutcome.AlreadyPaid), stageFor(LinkAccept("confirmed")))
        assertEquals(LinkStage.Repriced(130.0), stageFor(LinkAccept("repriced", newTotal = 130.0)))
        assertEquals(LinkStage.Outcome(LinkOutcome.Closed), stageFor(LinkAccept("repriced")))
        assertEquals(LinkStage.Outcome(LinkOutcome.Failed), stageFor(LinkAccept("awaiting_payment")))
        assertEquals(LinkStage.Outcome(LinkOutcome.Failed), stageFor(LinkAccept("needs_details")))
        assertTrue(stageFor(LinkAccept("needs_details", requestId = "REQ-9")) is LinkStage.LastMinute)
        assertEquals(LinkStage.Outcome(LinkOutcome.Closed), stageFor(LinkAccept("gone")))
    }

    /**
     * These models are never started; acceptGroupOffer is called on them directly. An "accepted"
     * answer switches the model's link to the GroupOrder for paymentGroupId, and without that id
     * the flow ends Failed.
     */
    @Test
    fun groupOfferAcceptOutcomeMapping() = runBlocking {
        val api = FakeLinks()
        suspend fun stageFor(res: GroupOfferAccept): LinkFlowModel {
            api.accept = res
            return model(DeepLink.GroupOffer("GRP-1", null, "op", null), api).also { it.acceptGroupOffer() }
        }
        val accepted = stageFor(GroupOfferAccept("accepted", paymentGroupId = "GRP-1"))
        assertTrue(accepted.stage is LinkStage.GroupOrder)
        assertEquals(DeepLink.GroupOrder("GRP-1"), accepted.link)
        assertEquals(LinkStage.Outcome(LinkOutcome.Failed), stageFor(GroupOfferAccept("accepted")).stage)
        assertEquals(LinkStage.Repriced(99.5), stageFor(GroupOfferAccept("repriced", newTotal = 99.5)).stage)
        assertEquals(LinkStage.Outcome(LinkOutcome.Closed), stageFor(GroupOfferAccept("repriced")).stage)
        assertEquals(LinkStage.Outcome(LinkOutcome.AlreadyPaid), stageFor(GroupOfferAccept("confirmed")).stage)
        assertEquals(LinkStage.Outcome(LinkOutcome.Closed), stageFor(GroupOfferAccept("declined")).stage)
        // Accepting the new price retries with it as the price token.
        api.accept = GroupOfferAccept("accepted", paymentGroupId = "GRP-1")
        val m = model(DeepLink.GroupOffer("GRP-1", null, "op", 1.0), api)
        m.acceptNewPrice(99.5)
        assertEquals(DeepLink.GroupOrder("GRP-1"), m.link)
    }

    @Test
    fun reviewRatingBoundsAndOutcomes() = runBlocking {
        val api = FakeLinks().apply { form = ReviewForm(token = "t") }
        val m = model(DeepLink.Review("t"), api)
        m.start()
        // Ratings 0 and 6 are outside 1 to 5, so they never reach submitReview and the model stays
        // in the Review stage.
        m.sendReview(0, "", emptyList(), true)
        m.sendReview(6, "", emptyList(), true)
        assertTrue(api.ratings.isEmpty())
        assertTrue(m.stage is LinkStage.Review)
        // A plain exception sets formError to "failed" and keeps the form open, while Unauthorized
        // ends the flow as ReviewExpired. Both ratings still reach the fake, which gives the list
        // [1, 5].
        api.submitError = Exception("down")
        m.sendReview(1, "", emptyList(), true)
        assertEquals("failed", m.formError)
        assertTrue(m.stage is LinkStage.Review)
        api.submitError = ApiError.Unauthorized
        m.sendReview(5, "", emptyList(), true)
        assertEquals(LinkStage.Outcome(LinkOutcome.ReviewExpired), m.stage)
        assertEquals(listOf(1, 5), api.ratings)

        // A conflict on submit and a form already marked reviewed at start both end as
        // ReviewAlready. With no form at all, reviewForm throws NotFound, which gives
        // ReviewExpired.
        api.submitError = ApiError.Conflict("already_reviewed")
        val again = model(DeepLink.Review("t"), api).also { it.start() }
        again.sendReview(3, "", emptyList(), false)
        assertEquals(LinkStage.Outcome(LinkOutcome.ReviewAlready), again.stage)
        api.form = ReviewForm(token = "t", alreadyReviewed = true)
        assertEquals(LinkStage.Outcome(LinkOutcome.ReviewAlready), model(DeepLink.Review("t"), api).also { it.start() }.stage)
        api.form = null
        assertEquals(LinkStage.Outcome(LinkOutcome.ReviewExpired), model(DeepLink.Review("gone"), api).also { it.start() }.stage)
    }
}
