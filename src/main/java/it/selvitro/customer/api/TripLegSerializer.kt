/*
 * Maps TripSummary.Leg to and from its wire string. Decoding scans the entries for a matching wire
 * value and falls back to SINGLE, so an unrecognised string still yields a Leg.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Unknown wire values decode to a safe default instead of throwing. */
object TripLegSerializer : KSerializer<TripSummary.Leg> {
    /**
     * A primitive string descriptor, so formats write the leg as a bare string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "it.selvitro.TripLeg",
            PrimitiveKind.STRING,
        )

    override fun deserialize(decoder: Decoder): TripSummary.Leg {
        val raw = decoder.decodeString()
        return TripSummary.Leg.entries.firstOrNull { it.wire == raw } ?: TripSummary.Leg.SINGLE
    }

    /**
     * Writes the wire value, so a leg that fell back to SINGLE re-encodes as SINGLE's wire, not
     * the input.
     */
    override fun serialize(
        encoder: Encoder,
        value: TripSummary.Leg,
    ) = encoder.encodeString(value.wire)
}
