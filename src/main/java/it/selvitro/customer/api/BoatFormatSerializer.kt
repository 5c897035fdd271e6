/*
 * Converts BoatOption.Format to and from its wire string for kotlinx.serialization, so that a bad
 * or absent value decodes to null instead of failing the whole object.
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

/** Maps the wire string to a Format; missing, non-string or unknown values become null. */
object BoatFormatSerializer : KSerializer<BoatOption.Format?> {
    /**
     * Marked nullable so that a JSON null is accepted where the string would go.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.selvitro.BoatFormat", PrimitiveKind.STRING).nullable

    override fun serialize(encoder: Encoder, value: BoatOption.Format?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value.wire)
    }

    override fun deserialize(decoder: Decoder): BoatOption.Format? {
        val raw: String? =
            if (decoder is JsonDecoder) {
                // Reading the raw element lets numbers, booleans, objects or null pass without
                // throwing.
                val el = decoder.decodeJsonElement()
                if (el is JsonPrimitive && el.isString) el.content else null
            } else {
                // Non-JSON formats read the null marker first, and decodeNull yields null.
                if (decoder.decodeNotNullMark()) decoder.decodeString() else decoder.decodeNull()
            }
        // Matching is exact and case-sensitive, so a wire value that differs only in letter case
        // also returns null.
        return BoatOption.Format.entries.firstOrNull { it.wire == raw }
    }
}
