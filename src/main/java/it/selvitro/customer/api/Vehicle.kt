/*
 * Lists the vehicle kinds, serialized under lowercase names rather than the constant names.
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Vehicle {
    @SerialName("sedan") SEDAN,
    @SerialName("minivan") MINIVAN,
}
