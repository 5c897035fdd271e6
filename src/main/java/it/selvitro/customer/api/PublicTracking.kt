/*
 * Holds the public ride-tracking payload for kotlinx.serialization, with nested types whose
 * optional fields decode when absent.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Vista pubblica della corsa: obbligatori solo `active` e `state`, il resto è opzionale. */
@Serializable
data class PublicTracking(
    val active: Boolean,
    val state: String,
    val ref: String? = null,
    val pickup: Pickup? = null,
    val dropoff: Point? = null,
    val position: Position? = null,
    val eta: Eta? = null,
) {
    @Serializable data class Pickup(val time: String? = null, val label: String? = null, val lat: Double? = null, val lng: Double? = null)
    @Serializable data class Point(val lat: Double? = null, val lng: Double? = null)
    /**
     * Only lat and lng are required here; a missing updatedAt decodes as empty text and stale as
     * false.
     */
    @Serializable data class Position(val lat: Double, val lng: Double, val heading: Double? = null, val updatedAt: String = "", val stale: Boolean = false)
    /**
     * An absent km decodes as 0.0, so zero may also mean not sent.
     */
    @Serializable data class Eta(val minutes: Int, val km: Double = 0.0, val arrivesAt: String = "")
}
