/*
 * Maps the fetched balance state to a stage: only "open" shows it, "paid" and "none" give
 * NoBalance, and anything else gives Expired.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.LinksApi

/** Resolve a balance link to the stage matching its state. */
internal suspend fun LinkFlowModel.loadBalance(api: LinksApi, id: String) {
    val b = api.balance(id, isSignedIn())
    stage = when (b.state) {
        "open" -> LinkStage.Balance(b)
        "paid", "none" -> LinkStage.Outcome(LinkOutcome.NoBalance)
        else -> LinkStage.Outcome(LinkOutcome.Expired)
    }
}
