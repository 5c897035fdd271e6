/*
 * Pairs each tender state with its exact wire string; the companion lookup reverses the mapping,
 * and TenderStatusSerializer decodes through it.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Lifecycle state of a tender, carried on the wire as a string. */
@Serializable(with = TenderStatusSerializer::class)
enum class TenderStatus(val wire: String) {
    /** Well-known values. Any unknown backend string maps to [UNKNOWN]. */
    COLLECTING("collecting"),
    OFFERS("offers"),
    AWAITING_PAYMENT("awaiting_payment"),
    CONFIRMED("confirmed"),
    EXPIRED("expired"),
    NO_OFFERS_YET("no_offers_yet"),
    HANDLED_BY_TEAM("handled_by_team"),
    CANCELLED_BY_YOU("cancelled_by_you"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Exact, case-sensitive linear search over entries; for example, "Offers" finds no match
         * and returns UNKNOWN.
         */
        fun of(wire: String): TenderStatus =
            entries.firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
