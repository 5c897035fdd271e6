package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Una destinazione dei noleggi. */
@Serializable
data class RentalPlace(
    val slug: String,
    val name: String,
    @SerialName("short") val shortName: String? = null,
    @Serializable(with = LenientIntSerializer::class)
    val count: Int = 0,
    @Serializable(with = LenientNullableIntSerializer::class)
    val minutes: Int? = null,
    val ferry: Boolean = false,
) {
    /** Etichetta accorciata (`shortName` se valorizzata, altrimenti `name`). */
    val short: String get() = shortName?.takeIf { it.isNotBlank() } ?: name
}
