package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyProductCards : LossyListSerializer<ProductCard>(ProductCard.serializer())
