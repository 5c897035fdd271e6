/*
 * Serializable answer whose action string decides which optional fields matter; absent fields
 * decode as null.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatRecapAnswer(val action: String, val serviceId: String? = null, val note: String? = null) {
    companion object {
        val Ack = ChatRecapAnswer("ack")
        /**
         * A "problem" answer built here always carries both service id and note.
         */
        fun problem(serviceId: String, note: String) = ChatRecapAnswer("problem", serviceId, note)
    }
}
