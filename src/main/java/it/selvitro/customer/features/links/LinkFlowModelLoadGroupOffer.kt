/*
 * Maps the fetched offer state to a stage: "open" shows the offer, "paid" gives AlreadyPaid, and
 * every other or unknown state ends as Closed.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.LinksApi
import it.selvitro.customer.app.DeepLink

/** Resolve a group offer link to the stage matching the offer state. */
internal suspend fun LinkFlowModel.loadGroupOffer(api: LinksApi, l: DeepLink.GroupOffer) {
    val o = api.groupOffer(l.groupId, l.offerId, l.operatorId, isSignedIn())
    stage = when (o.state) {
        "open" -> LinkStage.GroupOffer(o)
        "paid" -> LinkStage.Outcome(LinkOutcome.AlreadyPaid)
        else -> LinkStage.Outcome(LinkOutcome.Closed)
    }
}
