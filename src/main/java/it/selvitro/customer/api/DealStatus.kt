/*
 * Deal lifecycle states, serialized as the lowercase strings "active" and "expired".
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class DealStatus {
    @SerialName("active") ACTIVE,
    @SerialName("expired") EXPIRED,
}
