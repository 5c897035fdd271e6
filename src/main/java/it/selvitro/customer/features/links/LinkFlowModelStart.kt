/*
 * Starts the flow from a deep link; a listed-book link is first resolved to a last-minute request
 * id.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.LinksApi
import it.selvitro.customer.app.DeepLink

/** Fetch whatever the link points at and route accordingly. */
internal suspend fun LinkFlowModel.start(api: LinksApi, link: DeepLink) {
    when (link) {
        is DeepLink.LastMinute -> loadLastMinute(api, link.requestId)
        is DeepLink.ListedBook -> {
            val requestId = api.listedBook(link.query, isSignedIn())
            // The model's link is rewritten so later steps see the last-minute form.
            this.link = DeepLink.LastMinute(requestId)
            loadLastMinute(api, requestId)
        }
        else -> {}
    }
}
