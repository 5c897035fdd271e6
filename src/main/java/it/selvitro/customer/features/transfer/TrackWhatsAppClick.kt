/*
 * Forwards a JSON click body to the live transfer API through the view model's graph.
 */
package it.selvitro.customer.features.transfer

import kotlinx.serialization.json.JsonObject

/** Records the WhatsApp offers request as a click on the live transfer API. */
internal suspend fun trackWhatsAppClick(model: TransferDriversViewModel, body: JsonObject) {
    model.graph.transferLive.trackClick(body)
}
