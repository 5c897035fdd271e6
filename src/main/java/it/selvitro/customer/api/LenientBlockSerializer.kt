/*
 * Wraps a strict serializer so that an optional nested block decodes to null instead of failing
 * the object that contains it. The class is open, so a subclass can bind a fixed strict
 * serializer.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Serializer tollerante per un blocco opzionale. Se il payload non rispetta il
 * contratto, NON fa fallire il decode dell'oggetto che lo contiene: restituisce null.
 */
open class LenientBlockSerializer<T : Any>(private val strict: KSerializer<T>) : KSerializer<T?> {
    override val descriptor: SerialDescriptor = strict.descriptor.nullable

    override fun serialize(encoder: Encoder, value: T?) {
        if (value == null) encoder.encodeNull() else strict.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): T? {
        // A decoder that is not JSON yields null without reading anything.
        val json = decoder as? JsonDecoder ?: return null
        val element = json.decodeJsonElement()
        return try {
            json.json.decodeFromJsonElement(strict, element)
        } catch (_: IllegalArgumentException) {
            null // contratto non rispettato → blocco degradato a null
        }
    }
}
