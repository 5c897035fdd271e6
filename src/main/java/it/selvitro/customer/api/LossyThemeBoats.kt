package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyThemeBoats : LossyListSerializer<ThemeBoatSection>(ThemeBoatSection.serializer())
