/*
 * Maps TripSummary.Status to and from its wire string, and an unrecognised string decodes to
 * UNKNOWN.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Unknown wire values decode to UNKNOWN instead of throwing. */
object TripStatusSerializer : KSerializer<TripSummary.Status> {
    /**
     * A primitive string descriptor, so the status is written as a bare string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "it.selvitro.TripStatus",
            PrimitiveKind.STRING,
        )

    override fun deserialize(decoder: Decoder): TripSummary.Status {
        val raw = decoder.decodeString()
        // The match is exact and case-sensitive, so a differently cased value also becomes
        // UNKNOWN.
        return TripSummary.Status.entries.firstOrNull { it.wire == raw }
            ?: TripSummary.Status.UNKNOWN
    }

    /**
     * UNKNOWN encodes as its own wire value, because the unmatched original string is not kept.
     */
    override fun serialize(
        encoder: Encoder,
        value: TripSummary.Status,
    ) = encoder.encodeString(value.wire)
}
