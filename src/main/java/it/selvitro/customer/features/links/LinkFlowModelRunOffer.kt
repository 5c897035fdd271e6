/*
 * Turns the outcome string from dispatching an offer's pay link into the next stage; any
 * unrecognised outcome closes the flow.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.LinksApi
import it.selvitro.customer.app.DeepLink

/** Dispatch the pay link for an offer and route on the returned outcome. */
internal suspend fun LinkFlowModel.runOffer(
    api: LinksApi,
    job: String,
    offer: String,
    price: Double?,
) {
    val result = api.dispatchPayLink(job, offer, price, isSignedIn())
    // A repriced result without a new total closes the flow instead of showing a reprice stage.
    when (result.outcome) {
        "confirmed" -> setStage(LinkStage.Outcome(LinkOutcome.AlreadyPaid))
        "repriced" ->
            result.newTotal?.let { setStage(LinkStage.Repriced(it)) }
                ?: setStage(LinkStage.Outcome(LinkOutcome.Closed))
        "awaiting_payment" -> {
            val payable = result.payment
            // Awaiting payment without a payable payment is treated as a failure, and the early
            // return skips finish.
            if (payable == null) {
                setStage(LinkStage.Outcome(LinkOutcome.Failed))
                return
            }
            finish(payable, result.guestToken)
        }
        "needs_details" -> {
            val id = result.requestId
            if (id == null) {
                setStage(LinkStage.Outcome(LinkOutcome.Failed))
                return
            }
            // Continue as a last-minute request for the returned id.
            link = DeepLink.LastMinute(id)
            // The link is switched first so the model's current link matches the request being
            // loaded.
            loadLastMinute(api, id)
        }
        else -> setStage(LinkStage.Outcome(LinkOutcome.Closed))
    }
}
