package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyNearPorts : LossyListSerializer<NearPort>(NearPort.serializer())
