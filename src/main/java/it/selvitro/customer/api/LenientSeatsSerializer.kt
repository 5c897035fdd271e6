/*
 * Turns a JSON object of numeric entries into an ordered String-to-Int map on an all-or-nothing
 * basis. Encoding goes straight through the strict map serializer.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient [Map]`<String, Int>`: a non-object value, or any entry whose value isn't
 * a whole number, yields an empty map instead of failing the surrounding decode.
 */
object LenientSeatsSerializer : KSerializer<Map<String, Int>> {
    private val strict = MapSerializer(String.serializer(), Int.serializer())
    /**
     * Sharing the strict descriptor makes this field look like an ordinary string-to-int map to
     * the format.
     */
    override val descriptor: SerialDescriptor = strict.descriptor

    override fun serialize(encoder: Encoder, value: Map<String, Int>) {
        strict.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): Map<String, Int> {
        val json = decoder as? JsonDecoder ?: return emptyMap()
        // A non-object value, JSON null included, returns an empty map. An empty object gives the
        // same result, so callers can't tell a rejected value from an empty one.
        val obj = json.decodeJsonElement() as? JsonObject ?: return emptyMap()
        // LinkedHashMap keeps the keys in the order they appear in the JSON object.
        val out = LinkedHashMap<String, Int>()
        for ((k, v) in obj) {
            // A single non-numeric entry discards the whole map.
            val num = (v as? JsonPrimitive)?.wholeNumber() ?: return emptyMap()
            out[k] = num
        }
        return out
    }
}
