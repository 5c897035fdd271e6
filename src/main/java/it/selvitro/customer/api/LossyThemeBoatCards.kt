package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyThemeBoatCards : LossyListSerializer<ThemeBoatSection.Card>(ThemeBoatSection.Card.serializer())
