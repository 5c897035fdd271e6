package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Un porto vicino. */
@Serializable
data class NearPort(
    val slug: String,
    val name: String,
    val shortName: String? = null,
    @Serializable(with = LenientNullableIntSerializer::class)
    val minutes: Int? = null,
    @Serializable(with = LenientIntSerializer::class)
    val count: Int = 0,
    @Serializable(with = LenientDoubleSerializer::class)
    val fromPrice: Double? = null,
) {
    /** Etichetta corta preferita, se esiste; altrimenti il nome. */
    val short: String get() = shortName?.takeIf { it.isNotBlank() } ?: name
}
