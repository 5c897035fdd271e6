/*
 * Decodes an optional VisitPay by reading the raw JSON tree and passing only objects to the
 * generated serializer with the caller's Json configuration. Any failure turns into null, and
 * encoding writes either null or the strict form.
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
 * [LenientVisitPaySerializer] tolerates a wrong-shaped `visitPay` (a bare
 * string/number/array, or an object the strict serializer rejects) — any of
 * those becomes `null` rather than failing the surrounding decode.
 */
object LenientVisitPaySerializer : KSerializer<VisitPay?> {
    private val strict = VisitPay.serializer()
    /**
     * The nullable wrapper lets the descriptor accept JSON null alongside the strict object shape.
     */
    override val descriptor: SerialDescriptor = strict.descriptor.nullable

    override fun serialize(encoder: Encoder, value: VisitPay?) {
        if (value == null) encoder.encodeNull() else strict.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): VisitPay? {
        val json = decoder as? JsonDecoder ?: return null
        val obj = json.decodeJsonElement() as? JsonObject ?: return null
        return try {
            json.json.decodeFromJsonElement(strict, obj)
        } catch (_: Throwable) {
            null
        }
    }
}
