/*
 * Booking mode enum, serialized as the lowercase strings "instant" or "request".
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BookingMode {
    @SerialName("instant") INSTANT,
    @SerialName("request") REQUEST,
}
