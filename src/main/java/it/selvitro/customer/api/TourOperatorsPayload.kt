package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Dati degli operatori di un tour: lista operatori, matrice NCC, offerte esperienza,
 * dati di pagamento della visita e hostname.
 */
@Serializable
data class TourOperatorsPayload(
    @Serializable(with = LossyTourOperators::class) val operators: List<TourOperator> = emptyList(),
    @Serializable(with = LenientTourNccSerializer::class) val ncc: TourNcc? = null,
    /**
     * Offerte esperienza, deserializzate in modo tollerante.
     */
    @Serializable(with = LenientExperienceSerializer::class)
    val experience: ExperienceOffersPayload? = null,
    /**
     * Dati di pagamento della visita, deserializzati in modo tollerante.
     */
    @Serializable(with = LenientVisitPaySerializer::class) val visit: VisitPay? = null,
    val hostName: String? = null,
)
