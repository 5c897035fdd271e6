/*
 * Checks the booking input rules without a device: splitting names, normalising phone numbers,
 * capping seats, the rental delivery state, and how the tour request model reacts when a send is
 * refused. Most tests call TourRequestRules or a model directly. tourModel builds the request
 * model on a fixed today and region, with a Strings stub, so error texts compare exactly. The last
 * test drives submit through in-line drafting, requesting and payment objects, so no network is
 * involved.
 */
package it.selvitro.customer.product

import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.BookingMode
import it.selvitro.customer.api.CheckoutDrafting
import it.selvitro.customer.api.CheckoutRequestResult
import it.selvitro.customer.api.CheckoutRequesting
import it.selvitro.customer.api.DraftQuote
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.RentalDeliveryMode
import it.selvitro.customer.api.RentalDeliveryOption
import it.selvitro.customer.api.TourLive
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.product.RentalDeliveryState
import it.selvitro.customer.features.product.TourRequestModel
import it.selvitro.customer.features.product.TourRequestRules
import it.selvitro.customer.payments.DepositFlowResult
import it.selvitro.customer.payments.PaymentLauncher
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The input rules the booking jobs (23-29) rest on: plain Kotlin, no Robolectric. */
class BookingRulesTest {

    /** Name of two words: the booking forms refuse a single token. */
    @Test
    fun nameNeedsTwoWords() {
        // A single token gives null rather than a half-filled pair, and so does a blank string.
        assertNull(TourRequestRules.splitName("Giulia"))
        assertNull(TourRequestRules.splitName("   "))
        // Outer and repeated spaces are trimmed. The first word becomes the first name, and the
        // rest, joined by one space, becomes the last name.
        assertEquals("Anna" to "Maria Rossi", TourRequestRules.splitName(" Anna  Maria Rossi "))
    }

    /** E.164: own country prefix (+ or 00), first digit non-zero, 7-15 digits; separators dropped. */
    @Test
    fun phoneMustBeE164() {
        // Spaces are dropped but the zero after the country code stays, so eleven digits follow
        // the plus.
        assertEquals("+39012345678", TourRequestRules.e164("+39 0 12345678"))
        // The 00 prefix becomes + and brackets and hyphens go, giving eleven digits: 4930123456
        // plus the sign.
        assertEquals("+4930123456", TourRequestRules.e164("0049 (30) 123-456"))
        assertNull(TourRequestRules.e164("3331234567"))          // no prefix
        assertNull(TourRequestRules.e164("+0391234567"))         // zero first digit
        assertNull(TourRequestRules.e164("+123456"))             // 6 digits
        assertNull(TourRequestRules.e164("+1234567890123456"))   // 16 digits
        // Seven digits is the shortest number accepted, the counterpart of the six-digit rejection
        // above.
        assertEquals("+1234567", TourRequestRules.e164("+1234567"))
    }

    /** Seats: clamped into 1..max; the cap is card, else tour, else 12, narrowed by boat and date. */
    @Test
    fun seatsClamp() {
        // A request below 1 rises to 1, and one above the cap, such as 9 against 5, falls to 5.
        assertEquals(1, TourRequestRules.clampSeats(0, 5))
        assertEquals(5, TourRequestRules.clampSeats(9, 5))
        // With a cap of 0 the result is still 1, so the lower bound wins over the cap.
        assertEquals(1, TourRequestRules.clampSeats(3, 0))
        // A first argument of 0 is not taken as a cap; the second value, 8, is used.
        assertEquals(8, TourRequestRules.seatsMax(0, 8))
        // With neither value given, the shared default applies.
        assertEquals(TourRequestRules.DEFAULT_SEATS_MAX, TourRequestRules.seatsMax(null, null))
        // Capacity 10, with 4 seats left on one date and 0 on the other.
        val live = TourLive(capacity = 10, seatsLeft = mapOf("2030-05-02" to 4, "2030-05-03" to 0), payNowUnit = null)
        // Picking the date with 4 seats left narrows the cap from 10 to 4.
        assertEquals(4, TourRequestRules.seatsMax(live, "2030-05-02", null, null))
        // A date with 0 seats left does not drive the cap to zero; capacity 10 stays the bound.
        assertEquals(10, TourRequestRules.seatsMax(live, "2030-05-03", null, null))
        // The request model holds to the cap whatever the stepper sends.
        val model = tourModel(maxGuests = 3)
        // Asking for 7 against a cap of 3 lands on 3.
        model.changeSeats(7)
        assertEquals(3, model.seats)
        // Asking for -1 lands on the lower bound, 1.
        model.changeSeats(-1)
        assertEquals(1, model.seats)
    }

    /** Delivery modes need an address of 3+ characters; pickup needs none; the choice prices the mode. */
    @Test
    fun deliveryNeedsAddress() {
        val state = RentalDeliveryState()
        // One zone with two prices, 10.0 and 18.0; the return-delivery mode chosen below is
        // expected to price at 18.0.
        state.options = listOf(RentalDeliveryOption("z-sorrento", "Sorrento centre", "sorrento", 10.0, 18.0))
        // Before a mode is selected no address is needed, yet choice is still null.
        assertFalse(state.needsAddress)
        assertNull(state.choice)
        state.select(RentalDeliveryMode.DELIVERY_RETURN)
        // Trimmed, " ab " has two characters, one short of the minimum, so the address is still
        // needed.
        state.address = " ab "
        assertTrue(state.needsAddress)
        assertNull(state.choice)
        state.address = " Via Roma 1 "
        assertFalse(state.needsAddress)
        // The choice carries the zone id, the trimmed address and the zone's price for the
        // selected mode.
        val choice = state.choice!!
        assertEquals("z-sorrento", choice.zoneId)
        assertEquals("Via Roma 1", choice.address)
        // A delta of 0.0 demands an exact match with the second zone price.
        assertEquals(18.0, choice.price, 0.0)
    }

    /** A send refused with transport_price_changed re-quotes: the hook fires, the draft is dropped. */
    @Test
    fun reQuoteOnPriceChange() = runBlocking {
        // A cap of 12 keeps seat limits out of this test.
        val model = tourModel(maxGuests = 12)
        var refreshes = 0
        model.onTransportPriceChanged = { refreshes++ }
        // A valid date, a two-word name and a prefixed phone let submit get past input checks to
        // the send.
        model.pick("2030-05-02")
        model.name = "Giulia Rossi"
        model.phone = "+39 333 1234567"
        var drafts = 0
        // Each draft gets an id built from the counter, so the count shows how many drafts were
        // made.
        val drafting = object : CheckoutDrafting {
            override suspend fun createCheckoutDraft(item: JsonObject): DraftQuote {
                drafts++
                return DraftQuote("d$drafts", 170.0, null, null)
            }
        }
        // Every send throws the conflict with the code that the model is expected to turn into a
        // re-quote.
        val requesting = object : CheckoutRequesting {
            override suspend fun sendCheckoutRequest(
                draftId: String, firstName: String, lastName: String, phone: String, message: String?, expectedTotal: Double,
            ): CheckoutRequestResult = throw ApiError.Conflict("transport_price_changed")
        }
        // Cancels if called; the send fails first, so the test does not expect payments to run.
        val payments = object : PaymentLauncher {
            override suspend fun run(ref: String): DepositFlowResult = DepositFlowResult.Canceled
        }
        model.submit(drafting, requesting, payments)
        // The price-change hook ran exactly once for the single refused send.
        assertEquals(1, refreshes)
        // The stub maps the id to "s" plus the id, so this checks which string was chosen, not its
        // wording.
        assertEquals(STRINGS[R.string.visit_transport_price_changed], model.error)
        // Back in Editing, the user can resubmit.
        assertTrue(model.phase is TourRequestModel.Phase.Editing)
        // A second createCheckoutDraft call, making 2, shows the refused draft was not reused.
        model.prepareDraft(drafting)
        assertEquals(2, drafts)
    }

    /**
     * Builds a request-mode tour at a per-person price, with the given guest cap and no operator
     * card.
     */
    private fun tourModel(maxGuests: Int) = TourRequestModel(
        detail = ProductDetail(
            card = ProductCard(ProductKind.TOUR, "tour-101", "capri-island-boat-tour", "Capri", priceFrom = 85.0, priceUnit = PriceUnit.PER_PERSON),
            cancellation = ProductDetail.Cancellation("flexible", ""),
            bookingMode = BookingMode.REQUEST,
            webUrl = "https://example.com/t",
            maxGuests = maxGuests,
        ),
        operatorCard = null,
        strings = STRINGS,
        today = "2030-05-01",
        region = "IT",
    )

    private companion object {
        val STRINGS = object : Strings {
            override val language = "en"
            // Ignores args and returns "s" followed by the id, so any formatted string compares by
            // its id alone.
            override fun get(id: Int, vararg args: Any?) = "s$id"
        }
    }
}
