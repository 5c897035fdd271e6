package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Disponibilità di uno slot: posti condivisi rimasti, disponibilità privata
 * e vendita diretta.
 */
@Serializable
data class ExperienceSlot(
    val time: String? = null,
    val sharedLeft: Int = 0,
    val privateFree: Boolean = false,
    val direct: Boolean = false,
) {
    /** Può essere venduta questa modalità a [guests] persone? */
    fun canSell(mode: ExperienceMode, guests: Int): Boolean =
        guests > 0 && if (mode == ExperienceMode.SHARED) sharedLeft >= guests else privateFree
}
