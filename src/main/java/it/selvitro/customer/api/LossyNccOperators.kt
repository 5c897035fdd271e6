/*
 * Decodes operator lists leniently, then keeps only the operators that still have at least one
 * vehicle; an operator whose vehicle list is empty is dropped.
 */
package it.selvitro.customer.api

import kotlinx.serialization.encoding.Decoder

/** Vedi [LossyListSerializer]: stessa logica, in più scarta gli operatori
 *  che - dopo lo scarto degli item malformati - restano senza nessun
 *  veicolo. */
internal object LossyNccOperators : LossyListSerializer<TourNcc.Operator>(TourNcc.Operator.serializer()) {
    override fun deserialize(decoder: Decoder): List<TourNcc.Operator> =
        super.deserialize(decoder).filter { it.vehicles.isNotEmpty() }
}
