/*
 * Builds the book-now bar's price and caption from a product card and the current quote, keeping
 * no state. price chooses between the quoted total and the starting price, delegating captions to
 * stayCaption and guestsCaption and the fallback to fromPrice. All amounts go through Money in the
 * Strings language.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.R
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.PriceLine
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money

/**
 * The price bar of the product page.
 *
 * - With a selection and a [total], the bar shows the exact total:
 *   a stay is captioned by its nights (plus the cleaning fee, when
 *   any), anything else by its guests and, optionally, the date.
 * - Otherwise it shows the starting price with its unit, when any.
 * - Without a starting price there is nothing to show.
 */
internal object BookNowBarPrice {
    /** The bar's price, or `null` when the card has no starting price. */
    fun price(
        card: ProductCard,
        selection: BookingSelection?,
        total: Double?,
        cleaningFee: Double?,
        includesDate: Boolean,
        strings: Strings,
    ): BarPrice? {
        // The starting price is checked first, so a card without one shows nothing even when a
        // total is available.
        val from = card.priceFrom ?: return null
        // Both values are required; a selection whose total is still null falls back to the
        // starting price.
        if (selection != null && total != null) {
            // Totals use eurExact, while fromPrice uses Money.eur for the starting figure.
            val sum = Money.eurExact(total, strings.language)
            // A stay's caption ignores includesDate and the price unit.
            if (card.kind == ProductKind.STAY) {
                return BarPrice(sum, stayCaption(selection.nights, cleaningFee, strings))
            }

            // The parts are joined with " · ", so a caption of guests plus date reads as the
            // guests label, then the weekday date.
            val caption = buildList {
                add(guestsCaption(card.priceUnit, selection.guests, strings))
                if (includesDate) {
                    // A null date, or one that CalendarDay.parse cannot turn into a day, is simply
                    // left out, leaving the guests label alone.
                    selection.date?.let(CalendarDay::parse)?.let {
                        add(DateLabels.weekdayDayMonth(it, strings.language))
                    }
                }
            }.joinToString(" · ")

            return BarPrice(sum, caption)
        }

        // Reached both when there is no selection and when the total is not yet known.
        return fromPrice(from, card.priceUnit, strings)
    }

    /** The starting price: a figure and, when the unit has a label, that label. */
    fun fromPrice(from: Double, unit: PriceUnit, strings: Strings): BarPrice = BarPrice(
        amount = Money.eur(from, strings.language),
        // No caption when the unit label is empty.
        caption = PriceLine.unitLabel(unit, strings).ifEmpty { null },
    )

    /**
     * The caption of a stay: the night count, followed by the cleaning
     * fee when one above zero is given.
     */
    fun stayCaption(nights: Int, cleaningFee: Double?, strings: Strings): String {
        // strings.count picks the singular resource for one night and the plural one otherwise.
        val nightLabel = strings.count(
            count = nights,
            one = R.string.product_for_nights_one,
            many = R.string.product_for_nights,
        )
        // Non-breaking spaces keep the cleaning fee text on one line.
        val fees = cleaningFee
            ?.takeIf { it > 0.0 }
            ?.let { strings.get(R.string.product_plus_cleaning, Money.eurExact(it, strings.language)) }
            ?.replace(' ', '\u00A0')
        // A null or zero fee gives the bare night label; for example, three nights with fee 0
        // shows only the nights text.
        return if (fees == null) nightLabel else "$nightLabel · $fees"
    }

    /**
     * The guests caption of a quote: the unit label for a per-group
     * price, else the number of guests.
     */
    fun guestsCaption(unit: PriceUnit, guests: Int, strings: Strings): String =
        if (unit == PriceUnit.PER_GROUP) PriceLine.unitLabel(unit, strings)
        else strings.count(
            count = guests,
            one = R.string.product_for_guests_one,
            many = R.string.product_for_guests,
        )
}
