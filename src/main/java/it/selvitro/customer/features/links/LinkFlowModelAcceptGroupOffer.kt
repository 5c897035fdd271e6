/*
 * Sends the acceptance and maps the server's outcome string onto a stage, chaining into the
 * group-order load when acceptance yields an order.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.LinksApi
import it.selvitro.customer.app.DeepLink

/** Accept a group offer and move on according to the reported outcome. */
internal suspend fun LinkFlowModel.acceptGroupOffer(api: LinksApi, l: DeepLink.GroupOffer) {
    val res = api.acceptGroupOffer(l.groupId, l.offerId, l.operatorId, l.priceToken, isSignedIn())
    when (res.outcome) {
        "accepted" -> {
            val orderId = res.paymentGroupId
            // Acceptance without a payment group id cannot proceed, so it ends as Failed rather
            // than Closed.
            if (orderId != null) {
                link = DeepLink.GroupOrder(orderId)
                loadGroupOrder(api, orderId)
            } else {
                stage = LinkStage.Outcome(LinkOutcome.Failed)
            }
        }
        "repriced" -> {
            val total = res.newTotal
            // A repricing with no new total has nothing to show, so it ends as Closed.
            stage = if (total != null) LinkStage.Repriced(total)
            else LinkStage.Outcome(LinkOutcome.Closed)
        }
        "confirmed" -> stage = LinkStage.Outcome(LinkOutcome.AlreadyPaid)
        else -> stage = LinkStage.Outcome(LinkOutcome.Closed)
    }
}
