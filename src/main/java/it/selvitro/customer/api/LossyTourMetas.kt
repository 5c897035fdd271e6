package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyTourMetas : LossyListSerializer<TourMeta>(TourMeta.serializer())
