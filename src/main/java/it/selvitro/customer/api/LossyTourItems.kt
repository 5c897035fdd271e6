package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyTourItems : LossyListSerializer<TourItem>(TourItem.serializer())
