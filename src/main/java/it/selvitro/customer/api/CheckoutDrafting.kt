/*
 * Suspending contract that turns a raw JSON item into a DraftQuote.
 */
package it.selvitro.customer.api

import kotlinx.serialization.json.JsonObject

interface CheckoutDrafting {
  suspend fun createCheckoutDraft(item: JsonObject): DraftQuote
}
