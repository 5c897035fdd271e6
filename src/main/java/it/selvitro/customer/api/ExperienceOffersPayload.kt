package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Offerte d'acquisto di un'experience; vuoto quando non ne arriva nessuna.
 */
@Serializable
data class ExperienceOffersPayload(
    val offers: List<ExperienceOffer> = emptyList(),
)
