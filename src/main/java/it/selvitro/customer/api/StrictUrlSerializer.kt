/*
 * Serializes URL strings as plain strings, normalizing and validating them only on decoding.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * URL esterno da mostrare, normalizzato con [ImageUrls.normalize]; un valore
 * non accettato fa fallire la decodifica.
 */
internal object StrictUrlSerializer : KSerializer<String> {
    /**
     * The value is a single string primitive with a serial name of its own.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.selvitro.StrictUrl", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        val raw = decoder.decodeString()
        // A null result means rejection, and the raw text is quoted in the exception; otherwise
        // the normalized form is returned, not the raw input.
        return ImageUrls.normalize(raw) ?: throw SerializationException("URL non valido: «$raw»")
    }

    /**
     * Encoding writes the value unchanged, without checking it again.
     */
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}
