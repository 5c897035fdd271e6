/*
 * Models one boat offering decoded with kotlinx.serialization. Optional fields default to null
 * when absent, and both enums carry a wire string that their custom serializers read and write.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class BoatOption(
    val id: String,
    val kind: Kind,
    @Serializable(with = BoatFormatSerializer::class)
    val format: Format? = null,
    val title: String,
    val departurePoint: String? = null,
    val durationLabel: String? = null,
    val itinerary: String? = null,
    val price: Double,
) {
    enum class Format(val wire: String) {
        FULL_DAY("full_day"),
        HALF_DAY("half_day"),
        SUNSET("sunset"),
    }

    /**
     * This class-level annotation makes every Kind property use the lenient serializer by default.
     */
    @Serializable(with = BoatOptionKindSerializer::class)
    enum class Kind(val wire: String) {
        CATALOG("catalog"),
        ROUTE("route"),
        FORMAT("format"),
        // Unknown wire values are bucketed into UNKNOWN instead of throwing.
        UNKNOWN("unknown"),
    }
}
