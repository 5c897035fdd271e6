/*
 * One ride step already confirmed, with the time it was confirmed; ServiceCard lists them in
 * checkpointDone.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Tappa della corsa già confermata ([step] come in [RideCheckpoint]) e quando.
 */
@Serializable
data class RideLiveDone(
    val step: String = "",
    val at: String? = null,
)
