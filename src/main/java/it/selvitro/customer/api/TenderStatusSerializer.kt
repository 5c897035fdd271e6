/*
 * Converts TenderStatus to and from a primitive string: decoding delegates to TenderStatus.of, and
 * encoding writes the entry's wire value.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TenderStatusSerializer : KSerializer<TenderStatus> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("TenderStatus", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): TenderStatus =
        TenderStatus.of(decoder.decodeString())

    /**
     * An unrecognized input decodes to UNKNOWN and re-encodes as "unknown", so the original string
     * is not preserved on a round trip.
     */
    override fun serialize(encoder: Encoder, value: TenderStatus) =
        encoder.encodeString(value.wire)
}
