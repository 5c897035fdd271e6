/*
 * Reads a nullable Int by pulling the JSON element as a tree, parsing its text content as a Double
 * and rounding it. Encoding writes either JSON null or a plain number.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Nullable twin of [LenientIntSerializer]: accepts integer JSON numbers
 * (`7` → `7`), doubles (`21.5` → round → `22`), numeric strings
 * (`"7"` → `7`), and anything else (nulls, booleans, arrays, objects) → `null`.
 */
object LenientNullableIntSerializer : KSerializer<Int?> {
    /**
     * The nullable descriptor tells the format that a JSON null is a legal value here.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.selvitro.LenientNullableInt", PrimitiveKind.INT)
            .nullable

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int? {
        val json = decoder as? JsonDecoder ?: return null
        val element = json.decodeJsonElement() as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive, so it passes the cast above and has to be filtered
        // out here.
        if (element is JsonNull) return null
        // Numbers and quoted strings are both parsed from content, so "7.5" becomes 8 and "1e3"
        // becomes 1000. Math.round rounds halves upward, so -2.5 becomes -2.
        return element.content.toDoubleOrNull()?.let { Math.round(it).toInt() }
    }
}
