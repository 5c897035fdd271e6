/*
 * Stateless rules for the deals list: whether a deal is expired, where it leads, which filter
 * bucket it falls into, which card images are shown, and the prefilled enquiry text. route builds
 * on isExpired, which checks both the server status and the countdown clock, so an expired deal
 * never yields a route. The current instant and the strings are passed in, so each result depends
 * only on its arguments.
 */
package it.selvitro.customer.features.deals

import it.selvitro.customer.R
import it.selvitro.customer.api.DealCard
import it.selvitro.customer.api.DealStatus
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.DealCountdown

import java.time.Instant

/**
 * Pure decisions for the deals list.
 */
object DealsList {

    /** Expired by `status` or by clock (no countdown label left), whichever
     *  hits first.
     */
    fun isExpired(deal: DealCard, now: Instant): Boolean =
        deal.status == DealStatus.EXPIRED || DealCountdown.label(deal.endsAt, now) == null

    /** A deal leads where its product goes: the product type's wire name and
     *  the product slug. Null when expired or when there is no slug.
     */
    fun route(deal: DealCard, now: Instant): ProductRoute? {
        if (isExpired(deal, now)) return null
        // A live deal without a product slug still has nowhere to lead.
        val slug = deal.productSlug ?: return null
        return ProductRoute(deal.productType.wire, slug)
    }

    /** The buckets of the filter chips */
    enum class Kind { BOAT, TRANSFER, TOUR, STAY, SCOOTER, SERVICE }

    /** A service carrying "transfer" in its slug/title is a transfer, the
     *  rest of the services form their own category.
     */
    fun kind(deal: DealCard): Kind = when (deal.productType) {
        ProductKind.BOAT -> Kind.BOAT
        ProductKind.TOUR -> Kind.TOUR
        ProductKind.STAY -> Kind.STAY
        ProductKind.SCOOTER -> Kind.SCOOTER
        ProductKind.SERVICE -> {
            // A null slug becomes an empty string rather than "null". For example, a null slug and
            // the title "Airport Transfer" give " airport transfer", which matches.
            val needle = ((deal.productSlug ?: "") + " " + deal.title).lowercase()
            if (needle.contains("transfer")) Kind.TRANSFER else Kind.SERVICE
        }
    }

    /** Consecutive cards with the same image would print the same picture
     *  twice: a card shows its image only if it differs from its
     *  predecessor's. Clearing the repeats is presentation only — the deal
     *  keeps its real `imageUrl`.
     */
    fun shownImages(deals: List<DealCard>): List<String?> = deals.mapIndexed { i, d ->
        d.imageUrl.takeUnless { i > 0 && it != null && it == deals[i - 1].imageUrl }
    }

    /** Enquiry text prefilled for a deal. */
    fun askMessage(deal: DealCard, strings: Strings): String =
        strings.get(R.string.explore_deal_whatsapp_prefill, deal.title)
}
