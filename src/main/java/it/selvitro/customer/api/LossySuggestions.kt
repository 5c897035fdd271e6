package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossySuggestions : LossyListSerializer<TripSuggestions.Item>(TripSuggestions.Item.serializer())
