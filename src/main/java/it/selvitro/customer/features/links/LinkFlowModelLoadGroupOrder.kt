/*
 * Fetches the order and then either ends in an outcome, shows it, or hands off to the last-minute
 * flow when details are missing.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.LinksApi
import it.selvitro.customer.app.DeepLink

/** Resolve a group order link to the stage matching the order state. */
internal suspend fun LinkFlowModel.loadGroupOrder(api: LinksApi, id: String) {
    val order = api.groupOrder(id, isSignedIn())
    when (order.state) {
        "expired" -> stage = LinkStage.Outcome(LinkOutcome.Expired)
        "paid" -> stage = LinkStage.Outcome(LinkOutcome.AlreadyPaid)
        // Details are still missing: continue through the last-minute request.
        "needs_details" -> {
            link = DeepLink.LastMinute(order.leadRequestId)
            // The order already fetched is passed on as known, so groupForForm can use it when
            // building the form.
            loadLastMinute(api, order.leadRequestId, order)
        }
        else -> stage = LinkStage.GroupOrder(order)
    }
}
