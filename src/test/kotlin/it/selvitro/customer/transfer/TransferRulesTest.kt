/*
 * Checks the transfer forms' rules in plain JUnit with no Android runtime. It covers the quote
 * model's place, passenger and time checks, the tender edit form's change tracking, and the
 * contact form's validation and normalising. Each test builds a fresh form, sets fields and reads
 * back the derived values. The strings stub turns a message id into "#id", so a validation result
 * can be compared with the resource it should come from.
 */
package it.selvitro.customer.transfer

import it.selvitro.customer.R
import it.selvitro.customer.api.TenderView
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.transfer.TenderEditForm
import it.selvitro.customer.features.transfer.TransferContactForm
import it.selvitro.customer.features.transfer.TransferQuoteModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalTime

/** The rules the transfer jobs rest on (plain JUnit: all pure Kotlin). */
class TransferRulesTest {
    private val airport = TransferLocation("naples-airport", "Naples Airport")
    private val sorrento = TransferLocation("sorrento-centre", "Sorrento")

    /** Names each string by its id, so a test can tell which message came back. */
    private val strings = object : Strings {
        override val language = "en"
        // The args are ignored, so only which message is chosen is checked, not its wording.
        override fun get(id: Int, vararg args: Any?) = "#$id"
    }

    @Test
    fun canQuoteNeedsBothPlacesAndDifferent() {
        val form = TransferQuoteModel()
        assertFalse(form.canQuote)
        form.from = airport
        assertFalse(form.canQuote)
        // A copy with the same id but another name is still refused, so the name alone does not
        // decide whether two places differ.
        form.to = airport.copy(name = "Same place, other name")
        assertFalse(form.canQuote)
        // snapshot gives null whenever canQuote is false.
        assertNull(form.snapshot())
        form.to = sorrento
        assertTrue(form.canQuote)
        assertEquals(sorrento, form.snapshot()?.to)
    }

    @Test
    fun paxClampedOneToEight() {
        val form = TransferQuoteModel()
        // Out-of-range values are clamped on assignment, not rejected: 0 becomes 1 and 12 becomes
        // 8.
        form.pax = 0
        assertEquals(1, form.pax)
        form.pax = 12
        assertEquals(8, form.pax)
        form.pax = 5
        assertEquals(5, form.pax)
    }

    @Test
    fun pickupTimeTakesOnlyHhMm() {
        val form = TransferQuoteModel()
        // A one-digit hour is accepted and formatted back as 09:05.
        form.setPickupTime("9:05")
        assertEquals(LocalTime.of(9, 5), form.time)
        assertEquals("09:05", form.timeString)
        // Covers hour 24, minute 60, seconds, letters, no colon and empty. Each one must leave
        // 09:05 in place rather than clear it, and the assertion message names the input that
        // failed.
        for (bad in listOf("24:00", "10:60", "10:00:00", "ab:cd", "1030", "")) {
            form.setPickupTime(bad)
            assertEquals(bad, LocalTime.of(9, 5), form.time)
        }
        form.setPickupTime("23:59")
        assertEquals("23:59", form.timeString)
    }

    @Test
    fun tenderEditMustChangeSomething() {
        // The baseline is 2 passengers, pickup at 10:00 and pickup address Terminal 1.
        val route = TenderView.Route(
            fromName = "Naples Airport", toName = "Sorrento", pickupIso = "2026-12-31T09:00:00Z", pax = 2,
            luggage = "cabin", vehicleType = "sedan", pickupAddress = "Terminal 1", date = "2026-12-31", time = "10:00",
        )
        val form = TenderEditForm(route)
        assertFalse(form.hasChanges)
        form.pickup = "  Terminal 1 "
        assertFalse("addresses compare trimmed", form.hasChanges)
        form.pax = 3
        form.time = LocalTime.of(11, 30)
        // changed lists only the fields that now differ from the route, and body sends just those
        // keys.
        assertEquals(setOf(TenderEditForm.Field.PAX, TenderEditForm.Field.TIME), form.changed)
        assertEquals(setOf("pax", "time"), form.body().keys)
        // toString of a JSON string keeps its quotes, so they are trimmed before comparing with
        // 11:30.
        assertEquals("11:30", form.body()["time"].toString().trim('"'))
        // Setting both fields back to the route's values clears every change.
        form.pax = 2
        form.time = LocalTime.of(10, 0)
        assertFalse(form.hasChanges)
    }

    @Test
    fun contactFormChecksNameEmailPhoneInOrder() {
        // offerAccount true is the guest sheet, which also asks for an email.
        val guest = TransferContactForm(offerAccount = true)
        guest.name = "Anna"
        // A single word fails the name check first, while the email is still empty.
        assertEquals("#${R.string.transferlive_err_name}", guest.validationError(strings))
        guest.name = " Anna  Bianchi "
        guest.email = "anna@"
        assertEquals("#${R.string.transferlive_err_email}", guest.validationError(strings))
        guest.email = " Anna@Example.com "
        guest.phone = "333 12"
        assertEquals("#${R.string.transferlive_err_phone}", guest.validationError(strings))
        // The 0039 prefix becomes +39 and the spaces and hyphen are dropped, giving +393331234567.
        guest.phone = "0039 333 123-4567"
        assertNull(guest.validationError(strings))
        assertEquals("+393331234567", guest.normalizedPhone)
        // The email is trimmed and lowercased.
        assertEquals("anna@example.com", guest.normalizedEmail)

        // Signed in: no email is asked for.
        val member = TransferContactForm(offerAccount = false)
        member.name = "Anna Bianchi"
        member.phone = "+39 333 1234567"
        assertNull(member.validationError(strings))
    }
}
