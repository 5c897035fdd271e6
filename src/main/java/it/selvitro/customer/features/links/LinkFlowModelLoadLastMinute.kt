/*
 * Fetches the summary and stops at a terminal state; otherwise it sets form before resolving the
 * group, so the stage appears only once both are ready.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.GroupOrder
import it.selvitro.customer.api.LastMinuteForm
import it.selvitro.customer.api.LinksApi

/**
 * Resolve a last-minute link: paid and expired requests end in an outcome,
 * any other one fills the form and shows the last-minute stage.
 */
internal suspend fun LinkFlowModel.loadLastMinute(api: LinksApi, id: String, known: GroupOrder? = null) {
    val summary = api.lastMinuteLink(id, isSignedIn())
    when (summary.state) {
        "paid" -> {
            stage = LinkStage.Outcome(LinkOutcome.AlreadyPaid)
            // Returning early leaves form unchanged, so only non-terminal states, unknown ones
            // included, rebuild it.
            return
        }
        "expired" -> {
            stage = LinkStage.Outcome(LinkOutcome.Expired)
            return
        }
    }
    form = LastMinuteForm.from(summary.prefill, summary.needsEmail)
    val group = groupForForm(api, summary, known)
    stage = LinkStage.LastMinute(summary, group)
}
