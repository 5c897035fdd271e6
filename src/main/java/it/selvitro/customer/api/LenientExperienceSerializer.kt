/*
 * Applies the lenient pattern of LenientBlockSerializer to ExperienceOffersPayload, with two
 * differences. An element that is not an object short-circuits to null before any decoding. Any
 * Throwable from the strict decode is caught, not only argument errors.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Serializer tollerante per ExperienceOffersPayload: un oggetto valido diventa il payload,
 * un elemento che non è un oggetto o un oggetto malformato diventa null invece di far
 * fallire il decode dell'oggetto che lo contiene.
 */
object LenientExperienceSerializer : KSerializer<ExperienceOffersPayload?> {
    private val strict = ExperienceOffersPayload.serializer()
    override val descriptor: SerialDescriptor = strict.descriptor.nullable

    override fun serialize(encoder: Encoder, value: ExperienceOffersPayload?) {
        if (value == null) encoder.encodeNull() else strict.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): ExperienceOffersPayload? {
        val json = decoder as? JsonDecoder ?: return null
        val element = json.decodeJsonElement()
        // Arrays, strings, numbers and JSON null all return null without the strict serializer
        // being tried.
        if (element !is JsonObject) return null // non è un oggetto → null
        return try {
            json.json.decodeFromJsonElement(strict, element)
        } catch (_: Throwable) {
            null
        }
    }
}
