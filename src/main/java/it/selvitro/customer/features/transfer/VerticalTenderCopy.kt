/*
 * Produces the user-facing strings for a tender card, switching on the vertical flag between
 * vertical wording and the transfer wording from TransferLiveCopy. Each function depends only on
 * its inputs and the Strings lookup, so one tender should use the same flag throughout. Blank
 * names are trimmed and replaced by a placeholder or null rather than shown empty. For example,
 * title with from " Rome " and to "rome" returns just "rome", because the comparison ignores case.
 * Deposit and balance are both formatted as euros in the language of the Strings instance.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.R
import it.selvitro.customer.api.TenderView
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.Money

/**
 * Display copy for tenders, with vertical-specific variants and
 * [TransferLiveCopy] for the transfer case.
 */
object VerticalTenderCopy {

    /**
     * Route label. For a vertical tender: the destination, followed by the
     * origin when it is non-blank and differs from the destination.
     */
    fun title(route: TenderView.Route, vertical: Boolean): String =
        if (!vertical) "${route.fromName} → ${route.toName}"
        else route.toName.trim().let { to ->
            route.fromName.trim().let { from ->
                if (from.isEmpty()) to else if (from.equals(to, ignoreCase = true)) to else "$to · $from"
            }
        }

    /**
     * Guest wording is the same for vertical and transfer tenders. Choosing between the singular
     * and plural resource for n is left to Strings.count.
     */
    fun guests(n: Int, strings: Strings): String =
        strings.count(n, R.string.product_guests_one, R.string.product_guests)

    /** The trimmed `name` when non-blank, else the unknown operator/driver placeholder. */
    fun operatorName(name: String?, vertical: Boolean, strings: Strings): String =
        name?.trim()?.takeIf { it.isNotEmpty() }
            ?: strings.get(
                if (vertical) R.string.garavert_live_unknown_operator
                else R.string.transferlive_live_unknown_driver,
            )

    /**
     * For a vertical tender only the trimmed vehicle name, or null when blank;
     * otherwise the transfer flow's vehicle label.
     */
    fun offerName(offer: TenderView.Offer, vertical: Boolean, strings: Strings): String? =
        if (vertical) offer.vehicleName?.trim()?.takeIf { it.isNotEmpty() }
        else TransferLiveCopy.offerVehicle(offer.vehicleName, offer.vehicleType, strings)

    /** The offer's deposit/balance split as a formatted line. */
    fun depositLine(offer: TenderView.Offer, vertical: Boolean, strings: Strings): String =
        if (!vertical) TransferLiveCopy.depositLine(offer.deposit, offer.balance, strings)
        else strings.get(
            R.string.garavert_live_deposit,
            Money.eur(offer.deposit, strings.language),
            Money.eur(offer.balance, strings.language),
        )
}
