package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * A destination/place. Full [name] plus an optional [shortName].
 * `short` resolves to the short name when present, else the full name.
 */
@Serializable
data class PlaceRef(
    val slug: String,
    val name: String,
    val shortName: String? = null,
) {
    /** The short label if set and non-blank, otherwise the full name. */
    val short: String get() = shortName?.takeIf { it.isNotBlank() } ?: name
}
