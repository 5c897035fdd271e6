package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** A place a transfer can start from or go to. */
@Serializable
data class TransferLocation(
    val slug: String,
    val name: String,
    val region: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val aliases: List<String> = emptyList(),
)
