/*
 * The next step of a ride that the driver has to confirm (for example pickup or drop-off).
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Prossima tappa della corsa da confermare: [step] la identifica, [label] la descrive.
 */
@Serializable
data class RideCheckpoint(
    val step: String = "",
    val label: String = "",
)
