/*
 * Decoding reads the null marker before any string and normalizes only a present value, while
 * encoding writes values as given, so a round trip can change a URL.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for a nullable image/attachment URL: a present string is passed
 * through [ImageUrls.normalize] when decoding, null stays null. Encoding writes
 * the value unchanged.
 */
object TolerantUrlSerializer : KSerializer<String?> {
    /**
     * Marking the descriptor nullable lets formats write and read an explicit null for this
     * property.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.selvitro.TolerantUrl", PrimitiveKind.STRING).nullable

    /**
     * The not-null mark must be checked first: a null token is consumed by decodeNull, and only a
     * real string reaches ImageUrls.normalize.
     */
    override fun deserialize(decoder: Decoder): String? =
        if (decoder.decodeNotNullMark()) ImageUrls.normalize(decoder.decodeString()) else decoder.decodeNull()

    override fun serialize(encoder: Encoder, value: String?) {
        // Null is written as an explicit null rather than skipped.
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }
}
