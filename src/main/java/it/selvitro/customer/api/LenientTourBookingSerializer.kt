/*
 * Decodes an optional TourBooking in two steps. The value is first read as a raw JSON tree, and
 * only an object is then passed to the generated serializer, using the same Json instance and
 * settings.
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
 * [LenientTourBookingSerializer] tolerates a wrong-shaped block (a bare
 * string/number/array, or an object the strict serializer rejects) — any of
 * those becomes `null` rather than failing the surrounding decode.
 */
object LenientTourBookingSerializer : KSerializer<TourBooking?> {
    private val strict = TourBooking.serializer()
    override val descriptor: SerialDescriptor = strict.descriptor.nullable

    override fun serialize(encoder: Encoder, value: TourBooking?) {
        if (value == null) encoder.encodeNull() else strict.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): TourBooking? {
        val json = decoder as? JsonDecoder ?: return null
        // JSON null and every non-object shape stop here as null, without calling the strict
        // serializer.
        val obj = json.decodeJsonElement() as? JsonObject ?: return null
        return try {
            json.json.decodeFromJsonElement(strict, obj)
        } catch (_: Throwable) {
            null
        }
    }
}
