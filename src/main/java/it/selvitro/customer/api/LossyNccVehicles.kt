package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyNccVehicles : LossyListSerializer<TourNcc.Vehicle>(TourNcc.Vehicle.serializer())
