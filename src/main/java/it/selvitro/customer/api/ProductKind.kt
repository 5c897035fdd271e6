/*
 * Catalogue product kinds, serialized as lowercase @SerialName strings.
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a catalogue product is. */
@Serializable
enum class ProductKind {
    @SerialName("tour") TOUR,
    @SerialName("stay") STAY,
    @SerialName("scooter") SCOOTER,
    @SerialName("service") SERVICE,
    @SerialName("boat") BOAT,
    ;

    /** Lowercase wire value. */
    val wire: String get() = name.lowercase()
}
