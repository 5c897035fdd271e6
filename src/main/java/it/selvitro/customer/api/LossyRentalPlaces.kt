package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyRentalPlaces : LossyListSerializer<RentalPlace>(RentalPlace.serializer())
