package it.selvitro.customer.api

/** Selezione corrente: una proposta in una modalità. */
data class ExperienceSelection(
    val offer: ExperienceOffer,
    val mode: ExperienceMode,
)
