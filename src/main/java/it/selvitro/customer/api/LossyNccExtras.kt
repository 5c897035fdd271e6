package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyNccExtras : LossyListSerializer<TourNcc.Extra>(TourNcc.Extra.serializer())
