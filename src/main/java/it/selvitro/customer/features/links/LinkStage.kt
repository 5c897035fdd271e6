/*
 * Lists the stages a customer link can be in, each content stage carrying the API payload it
 * shows; being sealed, a `when` over LinkStage can be exhaustive without an else branch.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.BalanceInfo
import it.selvitro.customer.api.LinkSummary
import it.selvitro.customer.api.PublicTracking
import it.selvitro.customer.api.ReviewForm

internal sealed interface LinkStage {
    /**
     * Loading has no data, so it is one shared object instead of a class.
     */
    data object Loading : LinkStage

    /** A result screen for the link. */
    data class Outcome(val outcome: LinkOutcome) : LinkStage

    /**
     * Group defaults to null, so this stage can be built from a summary alone.
     */
    data class LastMinute(
        val summary: LinkSummary,
        /** The group order, when one exists. */
        val group: it.selvitro.customer.api.GroupOrder? = null,
    ) : LinkStage

    /**
     * The payload type is fully qualified because inside LinkStage the bare name GroupOffer
     * resolves to this nested class.
     */
    data class GroupOffer(val offer: it.selvitro.customer.api.GroupOffer) : LinkStage

    /**
     * Fully qualified for the same reason, since the bare name GroupOrder resolves to this nested
     * class.
     */
    data class GroupOrder(val order: it.selvitro.customer.api.GroupOrder) : LinkStage

    data class Review(val form: ReviewForm) : LinkStage

    data class Balance(val info: BalanceInfo) : LinkStage

    data class Tracking(val tracking: PublicTracking) : LinkStage

    /**
     * The operator's public profile. Carries only the slug.
     */
    data class OperatorProfile(val slug: String) : LinkStage

    /**
     * A web page.
     *
     * @param url the page URL.
     */
    data class Web(val url: String) : LinkStage

    /**
     * The customer is asked to accept a new total. [newTotal] is the proposed
     * total.
     */
    data class Repriced(val newTotal: Double) : LinkStage
}
