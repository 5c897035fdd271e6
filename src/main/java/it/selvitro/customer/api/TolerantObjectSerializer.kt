/*
 * Wraps another serializer so that a nested JSON value which fails to decode becomes null. The
 * JSON path reads the whole value as a tree first and then decodes that tree on its own.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull

/**
 * [KSerializer] **wrapper** for a single nested object field that degrades a payload-**contract**
 * break to "absent" (`null`) instead of throwing [IllegalArgumentException], so a wrong-shaped
 * object does not fail the whole parent. Only the [IllegalArgumentException] raised while
 * decoding the element is caught; anything else propagates.
 *
 * Non-JSON decoders just read the not-null mark and decode the element normally.
 */
internal open class TolerantObjectSerializer<T>(
    private val element: KSerializer<T>,
) : KSerializer<T> {

    /**
     * Made nullable because both deserialize and serialize can produce or write null.
     */
    override val descriptor: SerialDescriptor = element.descriptor.nullable

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): T {
        val json = decoder as? JsonDecoder
            ?: return if (decoder.decodeNotNullMark()) element.deserialize(decoder) else decoder.decodeNull() as T
        // Reading a tree consumes the whole value, so the parent decoder moves past it even when
        // decoding fails.
        val value = json.decodeJsonElement()
        if (value is JsonNull) return null as T
        return try {
            // Reuses the same Json configuration. A string where an object belongs raises
            // SerializationException, which is an IllegalArgumentException, and so yields null.
            json.json.decodeFromJsonElement(element, value)
        } catch (_: IllegalArgumentException) {
            null as T
        }
    }

    override fun serialize(encoder: Encoder, value: T) {
        if (value == null) encoder.encodeNull() else element.serialize(encoder, value)
    }
}
