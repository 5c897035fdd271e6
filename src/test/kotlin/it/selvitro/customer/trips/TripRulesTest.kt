package it.selvitro.customer.trips

import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.RentalContractView
import it.selvitro.customer.api.RentalLicenceInput
import it.selvitro.customer.features.tripdetail.RentalContractLogic
import it.selvitro.customer.features.tripdetail.TripDetailText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the trip jobs: licence input checks, request message limits, sign blockers, chat-open errors. */
class TripRulesTest {
    private val ok = RentalLicenceInput("Giulia Rossi", "AB123-4567", setOf("A1"), "2035-01-31", "1990-05-04")

    /** Job 54: holder 3-120 chars (trimmed), number ^[A-Z0-9-]{4,30}$ after removing spaces and upper-casing, a category, 10-char dates. */
    @Test
    fun licenceInputChecks() {
        assertTrue(ok.isValid())
        // Holder length, counted after trimming.
        assertFalse(ok.copy(holderName = "  Al  ").isValid())
        assertTrue(ok.copy(holderName = "Ali").isValid())
        assertTrue(ok.copy(holderName = "a".repeat(120)).isValid())
        assertFalse(ok.copy(holderName = "a".repeat(121)).isValid())
        // Number: normalised, then 4-30 of A-Z, 0-9 and '-'.
        assertEquals("AB12-3", ok.copy(number = "ab 12-3").normalizedNumber)
        assertTrue(ok.copy(number = "ab 12-3").isValid())
        assertFalse(ok.copy(number = "AB1").isValid())
        assertTrue(ok.copy(number = "A".repeat(30)).isValid())
        assertFalse(ok.copy(number = "A".repeat(31)).isValid())
        assertFalse(ok.copy(number = "AB_1234").isValid())
        assertFalse(ok.copy(number = "ÀB1234").isValid())
        // At least one category.
        assertFalse(ok.copy(categories = emptySet()).isValid())
        assertEquals(listOf("AM", "A1", "A2", "A", "B"), RentalLicenceInput.ALL_CATEGORIES)
        // Dates: ten characters each.
        assertFalse(ok.copy(expiry = "2035-1-31").isValid())
        assertFalse(ok.copy(birthDate = "").isValid())
    }

    /** Job 51: the message is trimmed, must not be empty, and at most 1500 characters count. */
    @Test
    fun requestMessageLimits() {
        assertEquals(1500, TripDetailText.REQUEST_MAX)
        assertNull(TripDetailText.requestMessage(""))
        assertNull(TripDetailText.requestMessage("   \n\t "))
        assertEquals("Later pickup, please", TripDetailText.requestMessage("  Later pickup, please \n"))
        assertEquals(1500, TripDetailText.requestMessage("x".repeat(1500))?.length)
        assertNull(TripDetailText.requestMessage("x".repeat(1501)))
        // Surrounding whitespace does not count towards the limit.
        assertEquals(1500, TripDetailText.requestMessage("  " + "x".repeat(1500) + "  ")?.length)
    }

    /** Job 54: known blockers win in the order not_paid, documents, not_sent, no_contract; otherwise canSign decides. */
    @Test
    fun signBlockers() {
        val view = RentalContractView(canSign = false)
        assertEquals("not_paid", RentalContractLogic.signBlocker(view.copy(blockers = listOf("documents", "not_paid"))))
        assertEquals("documents", RentalContractLogic.signBlocker(view.copy(blockers = listOf("expired", "documents"))))
        assertEquals("not_sent", RentalContractLogic.signBlocker(view.copy(blockers = listOf("no_contract", "not_sent"))))
        assertEquals("expired", RentalContractLogic.signBlocker(view.copy(blockers = listOf("expired"))))
        assertNull(RentalContractLogic.signBlocker(view.copy(canSign = true, blockers = listOf("expired"))))
        assertEquals("documents", RentalContractLogic.signBlocker(view.copy(canSign = true, blockers = listOf("documents"))))
    }

    /** Job 52: opening the operator chat maps not_available and no_operator conflicts to their own notices. */
    @Test
    fun chatOpenErrors() {
        assertEquals(R.string.chat_not_available, TripDetailText.chatOpenError(ApiError.Conflict("not_available")))
        assertEquals(R.string.chat_no_operator, TripDetailText.chatOpenError(ApiError.Conflict("no_operator:booking")))
        assertEquals(R.string.chat_error, TripDetailText.chatOpenError(ApiError.Conflict("closed")))
        assertEquals(R.string.chat_error, TripDetailText.chatOpenError(ApiError.Server(500)))
    }
}
