/*
 * Serializable value holding a thread id and an optional title, null when omitted.
 */
package it.selvitro.customer.app

import kotlinx.serialization.Serializable

@Serializable
data class OperatorChatRoute(
    val threadId: String,
    val title: String? = null,
)
