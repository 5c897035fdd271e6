/*
 * Decodes an optional TourNcc by reading the raw value as a tree and decoding an object with the
 * generated serializer under the caller's Json settings. The result is kept only if it has
 * departures, and null encodes as JSON null.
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
 * [LenientTourNccSerializer] tolerates a malformed `tourNcc` block — a value
 * that isn't a JSON object, or an object the strict serializer rejects — by
 * dropping it to `null` instead of failing the surrounding decode.
 */
object LenientTourNccSerializer : KSerializer<TourNcc?> {
    private val strict = TourNcc.serializer()
    override val descriptor: SerialDescriptor = strict.descriptor.nullable

    override fun serialize(encoder: Encoder, value: TourNcc?) {
        if (value == null) encoder.encodeNull() else strict.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): TourNcc? {
        val json = decoder as? JsonDecoder ?: return null
        // Non-object values, JSON null included, become null here.
        val obj = json.decodeJsonElement() as? JsonObject ?: return null
        val ncc = try {
            json.json.decodeFromJsonElement(strict, obj)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // No departures → treat the whole block as absent.
        return if (ncc.departures.isEmpty()) null else ncc
    }
}
