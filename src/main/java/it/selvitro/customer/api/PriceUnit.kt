/*
 * Price units; kotlinx.serialization reads and writes each constant as its @SerialName string, so
 * PER_NIGHT travels as "per_night".
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PriceUnit {
    @SerialName("per_person") PER_PERSON,
    @SerialName("per_night") PER_NIGHT,
    @SerialName("per_day") PER_DAY,
    @SerialName("per_group") PER_GROUP,
    @SerialName("from") FROM,
}
