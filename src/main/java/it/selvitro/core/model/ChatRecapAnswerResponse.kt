/*
 * Serializable wrapper whose single field is a required, non-null ChatRecap.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatRecapAnswerResponse(val recap: ChatRecap)
