package it.selvitro.customer.api

/**
 * Porzione dell'API noleggi: disponibilità attorno a una destinazione. Il default segnala
 * l'operazione come non supportata.
 */
interface RentalsNearLoading {
    /** Disponibilità attorno a una destinazione (slug del luogo). */
    suspend fun rentalsNear(kind: RentalKind, near: String?): RentalsNearPayload =
        throw ApiError.NotFound
}
