/*
 * Converts RigaCorsa to and from JSON objects only, reading each field leniently and writing all
 * seven fields back. Decoding never throws on unexpected shapes: a non-JSON decoder or a
 * non-object element yields a default row.
 */
package it.selvitro.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * Serializer tollerante: se `text` manca o è `null`/vuoto, lo deriva da
 * `label` + `value`; se `kind` manca o è `null`, vale `""` (non crasha).
 */
object RigaCorsaSerializer : KSerializer<RigaCorsa> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("it.selvitro.core.model.RigaCorsa")

    override fun deserialize(decoder: Decoder): RigaCorsa {
        val jsonDecoder = decoder as? JsonDecoder ?: return RigaCorsa()
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject ?: return RigaCorsa()

        fun readString(key: String): String? {
            val primitive = obj[key] as? JsonPrimitive ?: return null
            // Numbers or booleans under a text key count as absent, so "label": 5 reads as null
            // and becomes "".
            if (!primitive.isString) return null
            return primitive.content
        }

        val label = readString("label").orEmpty()
        val value = readString("value").orEmpty()
        var text = readString("text").orEmpty()
        if (text.isEmpty()) {
            // Example: label "Km" and value "12" give "Km 12"; only label "Km" gives "Km"; both
            // empty leave text "".
            text = listOf(label, value).filter { it.isNotEmpty() }.joinToString(" ")
        }

        val amountPrimitive = obj["amount"] as? JsonPrimitive
        return RigaCorsa(
            kind = readString("kind").orEmpty(),
            label = label,
            value = value,
            text = text,
            note = readString("note").takeIf { !it.isNullOrBlank() },
            pricing = readString("pricing"),
            amount = if (amountPrimitive == null || amountPrimitive is JsonNull) {
                null
            } else {
                // Reads the primitive's content, so a quoted "12.5" also yields 12.5, while
                // non-numeric content gives null.
                amountPrimitive.doubleOrNull
            },
        )
    }

    override fun serialize(encoder: Encoder, value: RigaCorsa) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: error("RigaCorsa si serializza solo in JSON")
        jsonEncoder.encodeJsonElement(
            buildJsonObject {
                put("kind", value.kind)
                put("label", value.label)
                put("value", value.value)
                put("text", value.text)
                // Null fields are written as explicit JSON null; on reading, readString treats
                // null as absent, so a null pricing keeps isInOffer true after a round trip.
                put("note", value.note)
                put("pricing", value.pricing)
                put("amount", value.amount)
            },
        )
    }
}
