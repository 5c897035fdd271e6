/*
 * Holds the transfer add-ons catalog decoded with kotlinx.serialization, with stops and tours read
 * through the LossyStops and LossyTours serializers. Two computed properties derive values from
 * the raw fields: the stop durations to offer, with a fallback list, and the lowest tour starting
 * price.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class TransferAddonsCatalog(
    @Serializable(with = LossyStops::class) val stops: List<Stop> = emptyList(),
    val durations: List<Int>? = null,
    @Serializable(with = LossyTours::class) val tours: List<Tour> = emptyList(),
    val secondPickup: Boolean? = null,
    val disposal: Disposal? = null,
) {
    @Serializable
    data class Stop(
        val key: String,
        val name: String,
        val subtitle: String? = null,
        val guide: Guide? = null,
    )

    @Serializable
    data class Guide(
        val slug: String,
        val name: String,
        val description: String? = null,
        val price: Double? = null,
        val unit: String? = null,
        val languages: List<String>? = null,
    )

    @Serializable
    data class Tour(
        val slug: String,
        val title: String,
        val fromPrice: Double? = null,
        val operators: Int = 0,
    )

    /**
     * Either bound missing from the JSON takes its default, 1 or 12 hours.
     */
    @Serializable
    data class Disposal(
        val minHours: Int = 1,
        val maxHours: Int = 12,
    )

    /** Durate valide (15 min – 12 h); mai vuoto: altrimenti valori predefiniti. */
    val stopDurations: List<Int>
        get() {
            /**
             * Keeps only durations from 15 to 720 minutes inclusive, so [10, 45, 800] becomes
             * [45].
             */
            val valid = durations?.filter { it in 15..720 }
            /**
             * Covers both a null list and one whose entries are all out of range, such as [5,
             * 900].
             */
            return if (valid.isNullOrEmpty()) listOf(30, 60, 120, 180) else valid
        }

    /**
     * Null when there are no tours or none has a fromPrice; prices null, 40.0 and 25.5 give 25.5.
     */
    val toursFromPrice: Double?
        get() = tours.mapNotNull { it.fromPrice }.minOrNull()
}
