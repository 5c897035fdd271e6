/*
 * Singleton serializer for DealCard lists, passing DealCard's generated serializer as the element
 * serializer.
 */
package it.selvitro.customer.api

object LossyDealCards : LossyListSerializer<DealCard>(DealCard.serializer())
