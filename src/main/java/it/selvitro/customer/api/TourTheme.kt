package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** A single tour theme. */
@Serializable
data class TourTheme(
    val key: String,
    val name: String,
    val blurb: String? = null,
    val note: String? = null,
    @Serializable(with = LenientIntSerializer::class)
    val count: Int = 0,
)
