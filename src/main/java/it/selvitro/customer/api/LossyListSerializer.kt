/*
 * Gives a reusable list serializer that decodes a JSON array one element at a time and drops the
 * entries that fail. Subclasses only choose the element serializer, and they may filter the result
 * afterwards. Encoding and the descriptor both pass straight through to the strict list
 * serializer, so output has the same shape as a plain list.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement

/** Decodifica lossy di una lista JSON: mantiene gli item deserializzabili e
 *  salta silenziosamente quelli rotti (quelli la cui decodifica lancia
 *  [IllegalArgumentException]).
 *
 *  Implementata gestione item-by-item a mano invece di ListSerializer perché
 *  un singolo throw dentro la decodifica della collezione farebbe fallire
 *  l'intera decodifica: qui c'è un try/catch per item. Con un decoder non
 *  JSON si ricade sulla decodifica stretta; un valore che non è un array
 *  diventa una lista vuota. */
open class LossyListSerializer<T>(private val element: KSerializer<T>) : KSerializer<List<T>> {
    private val strict: KSerializer<List<T>> = ListSerializer(element)
    override val descriptor: SerialDescriptor = strict.descriptor

    override fun serialize(encoder: Encoder, value: List<T>) {
        strict.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<T> {
        val json = decoder as? JsonDecoder ?: return strict.deserialize(decoder)
        val arr = json.decodeJsonElement() as? JsonArray ?: return emptyList()
        // For the array [good, broken, good] the result is the two good items in their original
        // order, and an empty array gives an empty list.
        return arr.mapNotNull { el ->
            try {
                json.json.decodeFromJsonElement(element, el)
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }
}
