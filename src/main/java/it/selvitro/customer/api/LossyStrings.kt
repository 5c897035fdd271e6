/*
 * Decodes a list of strings by inspecting the JSON tree directly rather than calling an element
 * serializer. It keeps only string primitives, and encoding and the descriptor reuse the strict
 * list serializer.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/** Decodifica di una lista di stringhe PER ITEM: un elemento che non è una
 *  stringa JSON (numero, oggetto, null) viene scartato invece di far
 *  crollare l'INTERO payload. Con un decoder non JSON si ricade sulla
 *  decodifica stretta; un valore che non è un array diventa una lista
 *  vuota. */
internal object LossyStrings : KSerializer<List<String>> {
    private val strict = ListSerializer(String.serializer())
    override val descriptor: SerialDescriptor = strict.descriptor
    override fun serialize(encoder: Encoder, value: List<String>) = strict.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): List<String> {
        val json = decoder as? JsonDecoder ?: return strict.deserialize(decoder)
        val arr = json.decodeJsonElement() as? JsonArray ?: return emptyList()
        // Nothing is caught here, because elements are filtered by kind. For ["a", 1, null, {}]
        // only "a" survives: 1 and null are primitives whose isString is false, and {} is not a
        // primitive. The value of content is the text without quotes.
        return arr.mapNotNull { ((it as? JsonPrimitive)?.takeIf { p -> p.isString })?.content }
    }
}
