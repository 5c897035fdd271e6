/*
 * Checks, as plain functions on fixed inputs, the rules under the discovery screens. These are
 * query clean-up in SearchModel, field checks and request building in TourQuoteForm, the three
 * CategorySort orders, and when DealsList counts a deal as expired and so gives no route. Fixed
 * days and instants keep the date-based checks repeatable.
 */
package it.selvitro.customer.discovery

import it.selvitro.customer.api.DealCard
import it.selvitro.customer.api.DealStatus
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.features.deals.DealsList
import it.selvitro.customer.features.explore.CategorySort
import it.selvitro.customer.features.search.SearchModel
import it.selvitro.customer.features.tours.TourQuoteForm
import it.selvitro.customer.features.tours.TourQuoteForm.Problem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.LocalDate

/** The rules the discovery jobs rest on (plain JUnit). */
class DiscoveryRulesTest {

    @Test fun searchQueryNormalisation() {
        // Runs of whitespace collapse to one space and the ends are trimmed.
        assertEquals("new york", SearchModel.normalized("  new \t york \n"))
        // Whitespace alone gives an empty string, not null.
        assertEquals("", SearchModel.normalized(" \t "))
        // Bounded to 80, cut on a character boundary: an emoji across unit 80 is left out whole.
        assertEquals("a".repeat(80), SearchModel.normalized("a".repeat(120)))
        // 79 letters plus a two-unit character would end at unit 81, so the character is dropped
        // whole and the result has 79 units.
        assertEquals("a".repeat(79), SearchModel.normalized("a".repeat(79) + "\uD83D\uDE00"))
        // A cut right after a collapsed space drops that space.
        assertEquals("a".repeat(79), SearchModel.normalized("a".repeat(79) + "  bcd"))
    }

    @Test fun tourQuoteFormChecks() {
        val day = LocalDate.of(2026, 12, 20)
        // An empty form reports a missing date, name and phone.
        assertEquals(setOf(Problem.DATE, Problem.NAME, Problem.PHONE), TourQuoteForm().problems())
        assertTrue(TourQuoteForm.validName("  Anna   Rossi "))
        assertFalse(TourQuoteForm.validName("Anna"))
        // A single word fails, and so does this 121-character name.
        assertFalse(TourQuoteForm.validName("Anna " + "R".repeat(116)))
        // cleanPhone drops spaces and dashes, and turns a leading 00 into +.
        assertEquals("+393331234567", TourQuoteForm.cleanPhone("+39 333 123-4567"))
        assertEquals("+393331234567", TourQuoteForm.cleanPhone("0039 333 1234567"))
        // Eight digits without a prefix are kept as they are; seven digits or sixteen digits give
        // null.
        assertEquals("33312345", TourQuoteForm.cleanPhone("333 12345"))
        assertNull(TourQuoteForm.cleanPhone("1234567"))
        assertNull(TourQuoteForm.cleanPhone("1".repeat(16)))
        // request gives null while the form has a problem, here the one-word name.
        assertNull(TourQuoteForm(date = day, name = "Anna", phone = "3331234567").request("t", "f"))
        // The 12 travellers become 8 in the request, the name's spaces are collapsed, "00 39"
        // becomes +39, and the 600-character note is cut to 500.
        val sent = TourQuoteForm(day, "09:30", 12, " Anna  Rossi ", "00 39 333 1234567", "  " + "x".repeat(600))
            .request("amalfi-tour", "sorrento")!!
        assertEquals("2026-12-20", sent.date)
        assertEquals(8, sent.pax)
        assertEquals("Anna Rossi", sent.name)
        assertEquals("+393331234567", sent.phone)
        assertEquals(500, sent.note!!.length)
        // A blank note is sent as null, and 0 travellers become 1.
        assertNull(TourQuoteForm(day, null, 0, "Anna Rossi", "3331234567", "   ").request("t", "f")!!.note)
        assertEquals(1, TourQuoteForm(day, null, 0, "Anna Rossi", "3331234567").request("t", "f")!!.pax)
        // 08:00 to 18:00 across 21 entries is one time every half hour: 10 hours times 2, plus 1.
        assertEquals("08:00", TourQuoteForm.TIMES.first())
        assertEquals("18:00", TourQuoteForm.TIMES.last())
        assertEquals(21, TourQuoteForm.TIMES.size)
        // The offered days start the day after the given day.
        assertEquals(day.plusDays(1), TourQuoteForm.days(day).first())
    }

    @Test fun categorySort() {
        fun card(slug: String, price: Double?, rating: Double?) =
            ProductCard(ProductKind.STAY, slug, slug, slug, priceFrom = price, priceUnit = PriceUnit.PER_NIGHT, rating = rating)
        val cards = listOf(card("a", null, 4.5), card("b", 140.0, null), card("c", 90.0, 4.9), card("d", 140.0, 4.5))
        // POPULAR keeps the input order.
        assertEquals(listOf("a", "b", "c", "d"), CategorySort.POPULAR.apply(cards).map { it.slug })
        // PRICE puts c (90) first, then b and d (both 140) in input order, and a, which has no
        // price, last.
        assertEquals(listOf("c", "b", "d", "a"), CategorySort.PRICE.apply(cards).map { it.slug })
        // RATING puts c (4.9) first, then a and d (both 4.5) in input order, and b, which has no
        // rating, last.
        assertEquals(listOf("c", "a", "d", "b"), CategorySort.RATING.apply(cards).map { it.slug })
    }

    @Test fun dealExpiry() {
        val now = Instant.parse("2026-12-16T10:00:00Z")
        fun deal(endsAt: Instant, status: DealStatus) = DealCard(
            id = "d", productType = ProductKind.TOUR, productId = "p", productSlug = "capri", title = "Capri",
            slotAt = now.plusSeconds(86_400), originalPrice = 85.0, dealPrice = 65.0, discountPercent = 24,
            endsAt = endsAt, status = status,
        )
        // An active deal ending in an hour routes to its product slug.
        assertEquals("capri", DealsList.route(deal(now.plusSeconds(3_600), DealStatus.ACTIVE), now)?.slug)
        // A deal counts as expired once endsAt has passed, even when marked ACTIVE, and when
        // marked EXPIRED, even with time left.
        assertTrue(DealsList.isExpired(deal(now.minusSeconds(1), DealStatus.ACTIVE), now))
        assertTrue(DealsList.isExpired(deal(now.plusSeconds(3_600), DealStatus.EXPIRED), now))
        // An expired deal gives no route.
        assertNull(DealsList.route(deal(now.minusSeconds(1), DealStatus.ACTIVE), now))
    }
}
