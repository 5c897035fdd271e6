/*
 * Declares serializable trip data; every property has a default, so kotlinx.serialization decodes
 * input lacking a key to null or an empty list.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
class TripDetail(
    private val addons: List<RigaCorsa> = emptyList(),
    private val details: List<RigaCorsa> = emptyList(),
) {
    /**
     * Both lists decode through LossyRigheCorsa, not the default list serializer.
     */
    @Serializable
    data class Transfer(
        val from: Place? = null,
        val to: Place? = null,
        val flight: Flight? = null,
        val driver: Driver? = null,
        val vehicle: Vehicle? = null,
        @Serializable(with = LossyRigheCorsa::class)
        val addons: List<RigaCorsa> = emptyList(),
        @Serializable(with = LossyRigheCorsa::class)
        val details: List<RigaCorsa> = emptyList(),
    ) {
        /**
         * An empty companion lets extension functions be declared on Transfer.Companion.
         */
        companion object
    }
}
