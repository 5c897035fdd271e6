/*
 * The live position of a ride's vehicle while the ride is under way; every field is optional, so
 * a partial payload still decodes.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Posizione live del mezzo durante la corsa, con l'ora dell'ultimo rilevamento.
 */
@Serializable
data class RideLive(
    val lat: Double? = null,
    val lng: Double? = null,
    val updatedAt: String? = null,
)
