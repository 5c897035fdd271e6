/*
 * Decides what the product screen shows from a ProductDetail and a Strings instance, without
 * holding any state. The hero meta lines, stay fact pills and checklist rows are each built in a
 * fixed order, and entries with no data are dropped. The booking bar's title, footer and leading
 * content all test the same pair of values, product kind and booking mode. Because barTitle and
 * barLeading test that pair in different orders, a boat booked by request gets the availability
 * title and the request leading label.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.R
import it.selvitro.customer.api.BookingMode
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.Money

/**
 * Presentation decisions for a product: which meta lines the hero shows,
 * which fact pills and checklist rows a stay gets, and the booking bar's
 * wording and leading content per kind and booking mode.
 */
object ProductPresentation {

    /** Which booking-bar title wording the product uses; [barTitleText] localizes it. */
    enum class BarTitle { BOOK_NOW, REQUEST_TO_BOOK, REQUEST_A_DATE, CHECK_AVAILABILITY }

    /**
     * The short meta lines under a product's title. Entries are trimmed and
     * blank ones drop; scooters and boats get no meta lines.
     */
    fun metaDetails(detail: ProductDetail): List<String> =
        when (detail.card.kind) {
            // A null meetingPoint gives a null entry, and mapNotNull removes it along with blank
            // strings.
            ProductKind.TOUR -> listOf(detail.durationLabel, detail.meetingPoint?.address)
            ProductKind.SERVICE -> listOf(detail.durationLabel, detail.card.subtitle)
            ProductKind.STAY -> listOf(detail.card.subtitle)
            ProductKind.SCOOTER, ProductKind.BOAT -> emptyList()
        }.mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }

    /**
     * A scooter's single-line subtitle: the card subtitle (if not blank) and
     * the passenger count joined by a dot, or null when neither is present.
     */
    fun scooterSubtitle(detail: ProductDetail, strings: Strings): String? =
        listOfNotNull(
            detail.card.subtitle?.takeIf(String::isNotBlank),
            detail.maxGuests?.let { strings.count(it, R.string.product_passengers_one, R.string.product_passengers) },
        ).joinToString(" · ").ifEmpty { null }

    /**
     * Facts are always emitted in the enum's order: guests, bedrooms, beds, bathrooms.
     */
    enum class FactIcon { GUESTS, BEDROOMS, BEDS, BATHROOMS }

    /**
     * A stay's horizontal fact pills (guests · bedrooms · beds · baths), each
     * with its own icon and [Strings.count] pluralization; zero-valued minimums
     * (a studio's 0 bedrooms) drop their pill, while a missing optional field
     * (beds) disappears rather than reading as zero.
     */
    fun facts(stay: ProductDetail.StayInfo, strings: Strings): List<Fact> = buildList {
        // Example: guests=4, bedrooms=0, beds=null, bathrooms=1 gives two pills, guests then
        // bathrooms.
        if (stay.guests > 0) add(Fact(FactIcon.GUESTS, strings.count(stay.guests, R.string.product_guests_one, R.string.product_guests)))
        if (stay.bedrooms > 0) add(Fact(FactIcon.BEDROOMS, strings.count(stay.bedrooms, R.string.product_bedrooms_one, R.string.product_bedrooms)))
        // The takeIf drops a zero bed count as well as a missing one.
        stay.beds?.takeIf { it > 0 }?.let { add(Fact(FactIcon.BEDS, strings.count(it, R.string.product_beds_one, R.string.product_beds))) }
        if (stay.bathrooms > 0) add(Fact(FactIcon.BATHROOMS, strings.count(stay.bathrooms, R.string.product_bathrooms_one, R.string.product_bathrooms)))
    }

    data class Fact(val icon: FactIcon, val text: String)

    enum class InfoIcon { CHECK_IN, CHECK_OUT, CITY_TAX, CLEANING, MIN_STAY }

    /**
     * A stay's check-in / check-out checklist rows. Rows without data are
     * left out.
     */
    fun checkInRows(stay: ProductDetail.StayInfo, strings: Strings): List<InfoRow> = buildList {
        // Both times present give "start – end", one gives that time alone, and neither gives an
        // empty string, so the row is skipped.
        val checkIn = listOfNotNull(stay.checkInStart, stay.checkInEnd).joinToString(" – ")
        if (checkIn.isNotEmpty()) add(InfoRow(InfoIcon.CHECK_IN, strings.get(R.string.product_check_in), checkIn))
        stay.checkOut?.let { add(InfoRow(InfoIcon.CHECK_OUT, strings.get(R.string.product_check_out), it)) }
        // The amount is formatted as exact euros in the UI language, then placed into the city-tax
        // value template.
        stay.touristTax?.let {
            add(InfoRow(InfoIcon.CITY_TAX, strings.get(R.string.product_tourist_tax), strings.get(R.string.product_city_tax_value, Money.eurExact(it, strings.language))))
        }
        stay.cleaningFee?.let {
            add(InfoRow(InfoIcon.CLEANING, strings.get(R.string.product_cleaning_fee), Money.eurExact(it, strings.language)))
        }
        stay.minStay?.let {
            add(InfoRow(InfoIcon.MIN_STAY, strings.get(R.string.product_min_stay), strings.count(it, R.string.product_nights_one, R.string.product_nights)))
        }
    }

    data class InfoRow(val icon: InfoIcon, val label: String, val value: String)

    /**
     * The primary booking CTA's wording: boats check availability, products
     * not booked by request book now, stay requests ask to book, and other
     * requests ask for a date.
     */
    fun barTitle(detail: ProductDetail): BarTitle = when {
        /**
         * The boat check comes first, so a boat booked by request still gets CHECK_AVAILABILITY
         * and never REQUEST_A_DATE.
         */
        detail.card.kind == ProductKind.BOAT -> BarTitle.CHECK_AVAILABILITY
        /**
         * Any mode other than REQUEST, stays included, reads as book now.
         */
        detail.bookingMode != BookingMode.REQUEST -> BarTitle.BOOK_NOW
        detail.card.kind == ProductKind.STAY -> BarTitle.REQUEST_TO_BOOK
        else -> BarTitle.REQUEST_A_DATE
    }

    /** [barTitle]'s label, already localized. */
    fun barTitleText(detail: ProductDetail, strings: Strings): String =
        strings.get(
            when (barTitle(detail)) {
                // The when covers every BarTitle without an else, so a new enum value must be
                // mapped here before it compiles.
                BarTitle.BOOK_NOW -> R.string.common_book_now
                BarTitle.REQUEST_TO_BOOK -> R.string.product_request_to_book
                BarTitle.REQUEST_A_DATE -> R.string.product_request_a_date
                BarTitle.CHECK_AVAILABILITY -> R.string.boats_cta_check_availability
            },
        )

    /** The booking bar's footer line; stay requests explain the request, others the no-account note. */
    fun barFooter(detail: ProductDetail, strings: Strings): String =
        if (isStayRequest(detail)) {
            // Uses the same condition as isStayRequest: REQUEST mode and STAY kind.
            strings.get(R.string.product_request_footer)
        } else {
            strings.get(R.string.product_no_account_note)
        }

    /** True when the product is a stay booked by request. */
    fun isStayRequest(detail: ProductDetail): Boolean =
        detail.bookingMode == BookingMode.REQUEST && detail.card.kind == ProductKind.STAY

    /**
     * The booking bar's leading content: the request label for non-stay
     * request products, otherwise the price from [BookNowBarPrice], falling
     * back to the request label when there is none.
     */
    fun barLeading(
        detail: ProductDetail,
        strings: Strings,
        selection: BookingSelection? = null,
        total: Double? = null,
    ): BarLeading {
        // Stay requests skip this early return and still try to show a price; only other request
        // products go straight to the request label.
        if (detail.bookingMode == BookingMode.REQUEST && detail.card.kind != ProductKind.STAY) {
            return BarLeading.Request
        }
        // Non-stay products pass a null cleaning fee because they have no stay info.
        val price = BookNowBarPrice.price(
            detail.card,
            selection,
            total,
            detail.stay?.cleaningFee,
            true,
            strings,
        )
        // When BookNowBarPrice yields no price, the bar shows the request label instead.
        return price?.let { BarLeading.Price(it) } ?: BarLeading.Request
    }

    /** Whether the product has an availability sheet: tours, stays and boats do. */
    fun hasAvailabilitySheet(detail: ProductDetail): Boolean =
        detail.card.kind == ProductKind.TOUR ||
            detail.card.kind == ProductKind.STAY ||
            detail.card.kind == ProductKind.BOAT
}
