/*
 * Serializable payload naming the opened conversation by its conversationId.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class SupportOpened(val conversationId: String)
