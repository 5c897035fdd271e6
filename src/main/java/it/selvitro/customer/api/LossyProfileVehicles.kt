package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyProfileVehicles : LossyListSerializer<OperatorProfile.Vehicle>(OperatorProfile.Vehicle.serializer())
