package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Disponibilità giornaliera di un'experience: se il giorno è configurato,
 * se è chiuso e gli slot orari proposti.
 */
@Serializable
data class ExperienceDay(
    val configured: Boolean = false,
    val closed: Boolean = false,
    val slots: List<ExperienceSlot> = emptyList(),
)
