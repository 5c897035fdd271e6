package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyTransportPlaces : LossyListSerializer<TourTransport.Place>(TourTransport.Place.serializer())
