/*
 * Serializable trip-transfer shapes in which a Transfer wraps a Vehicle; every Place and Vehicle
 * field defaults to null, so missing keys still decode.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
class TripDetail {

    /**
     * vehicle has no default, so decoding fails without it; being private, it is serialized but
     * not readable outside Transfer.
     */
    @Serializable
    data class Transfer(
        private val vehicle: Vehicle,
    ) {
        @Serializable
        data class Place(
            val name: String? = null,
            val address: String? = null,
        )

        @Serializable
        data class Vehicle(
            val name: String? = null,
            val plate: String? = null,
            @Serializable(with = TolerantUrlSerializer::class)
            val photoUrl: String? = null,
        )
    }
}
