package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossySearchPlaced : LossyListSerializer<SearchPlaced>(SearchPlaced.serializer())
