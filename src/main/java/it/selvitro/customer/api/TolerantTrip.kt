package it.selvitro.customer.api

/**
 * Tolerant [KSerializer] for a single [TripSummary] (nullable). A contract break degrades to
 * `null` instead of failing the enclosing decode.
 */
internal object TolerantTrip : TolerantObjectSerializer<TripSummary>(TripSummary.serializer())
