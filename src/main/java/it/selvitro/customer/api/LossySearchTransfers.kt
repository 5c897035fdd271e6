package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossySearchTransfers : LossyListSerializer<SearchTransfer>(SearchTransfer.serializer())
