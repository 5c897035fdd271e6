/*
 * Bridges an optional ChatRecap to JSON through the shared bkJson configuration, converting via an
 * in-memory JSON tree in both directions; null is written as JSON null.
 */
package it.selvitro.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull

/**
 * Tollerante: se il campo non si decodifica (JSON fuori forma o decoder non JSON),
 * diventa `null` invece di far fallire la lettura.
 */
object ChatRecapOrNullSerializer : KSerializer<ChatRecap?> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ChatRecapOrNull")
    override fun deserialize(decoder: Decoder): ChatRecap? {
        // A non-JSON decoder yields null without reading anything.
        val json = decoder as? JsonDecoder ?: return null
        // The whole element is consumed first, so a failed conversion below still leaves the
        // decoder past this value.
        val element = json.decodeJsonElement()
        return try {
            bkJson.decodeFromJsonElement(ChatRecap.serializer(), element)
        } catch (e: Throwable) {
            null
        }
    }

    override fun serialize(encoder: Encoder, value: ChatRecap?) {
        // With a non-JSON encoder nothing at all is written.
        val json = encoder as? JsonEncoder ?: return
        json.encodeJsonElement(
            if (value == null) JsonNull else bkJson.encodeToJsonElement(ChatRecap.serializer(), value)
        )
    }
}
