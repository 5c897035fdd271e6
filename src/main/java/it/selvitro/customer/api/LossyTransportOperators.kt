package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyTransportOperators : LossyListSerializer<TourTransport.Operator>(TourTransport.Operator.serializer())
