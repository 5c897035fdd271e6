/*
 * Decodes an Int from whatever JSON element sits in the field, while encoding always writes a
 * plain JSON number through encodeInt.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * KSerializer for [Int] that tolerates any JSON value for the field.
 * A primitive is read through [wholeNumber]; anything it can't turn into a
 * whole number maps to a safe `0`. Arrays and objects fall through to 0 as well,
 * as does decoding outside of JSON.
 */
object LenientIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.selvitro.LenientInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)

    override fun deserialize(decoder: Decoder): Int {
        val json = decoder as? JsonDecoder ?: return 0
        // The value is read whole as a tree, so an array or object is consumed in full before
        // falling back to 0.
        val element = (json.decodeJsonElement() as? JsonPrimitive) ?: return 0
        // Any null from wholeNumber becomes 0, so once the value is a primitive this field never
        // fails the decode.
        return element.wholeNumber() ?: 0
    }
}
