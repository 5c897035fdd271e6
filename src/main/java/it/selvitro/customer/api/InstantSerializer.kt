/*
 * Converts Instant values to and from JSON strings for kotlinx.serialization. Writing always emits
 * UTC with a trailing Z through ISO_INSTANT. Reading requires an explicit offset and converts it
 * to the same instant in UTC.
 */
package it.selvitro.customer.api

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializza `Instant` come stringa ISO-8601 esplicita
 * (es. "2026-06-01T10:00:00Z").
 *
 * Il parsing accetta date ISO-8601 con offset (con/senza secondi frazionali,
 * 'Z' o '+00:00', offset arbitrario come +02:00) e le normalizza a UTC
 * tramite `OffsetDateTime.parse()` + `.toInstant()`.
 */
object InstantSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("it.selvitro.Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        // ISO_INSTANT prints only as many fraction digits as the value needs, so half a second
        // gives ".500Z", and it omits the fraction when it is zero.
        encoder.encodeString(DateTimeFormatter.ISO_INSTANT.format(value))
    }

    override fun deserialize(decoder: Decoder): Instant {
        val raw = decoder.decodeString()
        return try {
            // ISO_OFFSET_DATE_TIME rejects a local time that has no offset. A time written with
            // +02:00 becomes the instant two hours earlier on the UTC clock.
            OffsetDateTime.parse(raw, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
        } catch (e: DateTimeParseException) {
            // SerializationException extends IllegalArgumentException. A bad date inside a block
            // read by LenientBlockSerializer therefore degrades that block to null instead of
            // failing the whole decode.
            throw SerializationException("Data non ISO-8601: $raw")
        }
    }
}
