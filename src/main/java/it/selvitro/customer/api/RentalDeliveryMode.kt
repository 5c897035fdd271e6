/*
 * Enumerates the three delivery modes; each one serializes under its SerialName, which matches its
 * wire string.
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RentalDeliveryMode(val wire: String) {
    @SerialName("pickup") PICKUP("pickup"),
    @SerialName("delivery") DELIVERY("delivery"),
    @SerialName("delivery_return") DELIVERY_RETURN("delivery_return"),
}
