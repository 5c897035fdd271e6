/*
 * Reads and writes BoatOption.Kind as its plain wire string, so a value the client does not list
 * decodes to UNKNOWN instead of failing.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Enum kind serializer that never throws on a wire value the client doesn't know.
 *
 * An unknown wire value resolves to `Kind.UNKNOWN`, whereas default
 * `kotlinx.serialization` enum decoding would throw for an unlisted value.
 */
object BoatOptionKindSerializer : KSerializer<BoatOption.Kind> {
    /**
     * The STRING primitive descriptor encodes the kind as a bare JSON string rather than as an
     * enum descriptor with listed values.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.selvitro.BoatOptionKind", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): BoatOption.Kind {
        val wire = decoder.decodeString()
        // Matching is exact and case-sensitive: "route" gives ROUTE, while "Route" or "charter"
        // give UNKNOWN.
        return BoatOption.Kind.entries.firstOrNull { it.wire == wire } ?: BoatOption.Kind.UNKNOWN
    }

    override fun serialize(encoder: Encoder, value: BoatOption.Kind) {
        // Encoding UNKNOWN writes "unknown", so the unmatched incoming string is lost on a
        // decode-then-encode round trip.
        encoder.encodeString(value.wire)
    }
}
