/*
 * Reads a JSON number field as a Double. Anything else degrades to null rather than throwing.
 * Writing emits either null or a plain double.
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
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Double tollerante: un numero JSON diventa il suo valore, una stringa o
 * qualunque altro elemento diventa null invece di far fallire il decode.
 */
object LenientDoubleSerializer : KSerializer<Double?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.selvitro.LenientDouble", PrimitiveKind.DOUBLE).nullable

    override fun deserialize(decoder: Decoder): Double? {
        val d = decoder as? JsonDecoder ?: return null
        // Arrays and objects return null here. JSON null is a JsonPrimitive and continues on.
        val p = d.decodeJsonElement() as? JsonPrimitive ?: return null
        // A quoted number such as "3.5" still returns null, because only unquoted numbers are
        // accepted.
        if (p.isString) return null
        // Here 12 gives 12.0, while true and JSON null give null because their content is not
        // numeric.
        return p.doubleOrNull
    }

    override fun serialize(encoder: Encoder, value: Double?) {
        if (value == null) encoder.encodeNull() else encoder.encodeDouble(value)
    }
}
