package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyTrips : LossyListSerializer<TripSummary>(TripSummary.serializer())
