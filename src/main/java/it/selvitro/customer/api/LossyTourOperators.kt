package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyTourOperators : LossyListSerializer<TourOperator>(TourOperator.serializer())
