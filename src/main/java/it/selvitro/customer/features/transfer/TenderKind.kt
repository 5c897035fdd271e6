/*
 * The kinds of tender the offers screen handles, with the wire value the backend and the routes
 * carry.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.api.TenderView

/** What a tender is for; [wire] is its value in requests and in [it.selvitro.customer.app.TenderOffersRoute]. */
enum class TenderKind(val wire: String) {
    TRANSFER("transfer"),
    EXPERIENCE("experience"),
    BOAT("boat"),
    RENTAL("rental"),
    ;

    /** Every kind but the transfer is a "vertical" tender (an experience, boat or rental). */
    val isVertical: Boolean get() = this != TRANSFER

    companion object {
        /** The kind with this wire value; null for a missing or unknown value. */
        fun fromWire(wire: String?): TenderKind? = entries.firstOrNull { it.wire == wire }

        /**
         * The kind of a loaded tender: the view's own kind (or job kind) when it names one we
         * know, otherwise [openedAs], the kind the screen was opened with.
         */
        fun of(view: TenderView?, openedAs: TenderKind): TenderKind =
            fromWire(view?.kind) ?: fromWire(view?.jobKind) ?: openedAs
    }
}
