/*
 * One problem the customer reported on a chat recap: the service it concerns and the customer's
 * note, the same two fields a "problem" ChatRecapAnswer sends.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Problema segnalato dal cliente su un servizio del riepilogo.
 */
@Serializable
data class ChatRecapProblem(
    val serviceId: String? = null,
    val note: String = "",
)
