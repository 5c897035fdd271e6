package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyTourThemes : LossyListSerializer<TourTheme>(TourTheme.serializer())
