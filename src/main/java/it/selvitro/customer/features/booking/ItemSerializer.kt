/*
 * Converts a BookingIntent.Item to and from an envelope holding a "type" string plus one nullable
 * payload, and leaves the field-level encoding to the envelope's generated serializer. On writing,
 * the item's runtime subtype chooses both the tag and the filled field. On reading, the whole
 * envelope is decoded first, and then the tag chooses which field to return.
 */
package it.selvitro.customer.features.booking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer manuale del discriminatore "type". Usa un wrapper nullable
 * (product/transfer) e fallisce se il campo indicato da "type" manca.
 */
object ItemSerializer : KSerializer<BookingIntent.Item> {

    private val envelope = ItemEnvelope.serializer()
    /**
     * The envelope's descriptor is reused, so the declared schema matches what is actually
     * written.
     */
    override val descriptor: SerialDescriptor = envelope.descriptor

    override fun serialize(encoder: Encoder, value: BookingIntent.Item) {
        val wrap = when (value) {
            is BookingIntent.Product -> ItemEnvelope(type = "product", product = value)
            is BookingIntent.Transfer -> ItemEnvelope(type = "transfer", transfer = value)
        }
        encoder.encodeSerializableValue(envelope, wrap)
    }

    override fun deserialize(decoder: Decoder): BookingIntent.Item {
        val wrap = decoder.decodeSerializableValue(envelope)
        // Both an unknown tag and a known tag with a null payload, such as "product" without
        // product, fall through to the exception.
        return when (wrap.type) {
            "product"  -> wrap.product
            "transfer" -> wrap.transfer
            else       -> null
        } ?: throw SerializationException(
            "BookingIntent: elemento «${wrap.type}» illeggibile"
        )
    }
}
