/*
 * Serializable model of a boat's rental offer, read and written with kotlinx.serialization; nested
 * types hold extras and time windows.
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input; the others are required, so decoding fails
 * without them.
 */
@Serializable
data class BoatInfo(
    val options: List<BoatOption>,
    val fuelIncluded: Boolean,
    val priceNote: String,
    val model: String? = null,
    val year: Int? = null,
    val lengthM: Double? = null,
    val speedKnots: Double? = null,
    val cabins: Int? = null,
    val bathrooms: Int? = null,
    val departurePort: String? = null,
    val extras: List<Extra>,
    val windows: Windows,
    val confirmWithinHours: Int,
) {
    @Serializable
    data class Extra(val label: String, val price: Double? = null, val perDay: Boolean)

    /**
     * Half-day and full-day keys are snake_case when serialized; sunset keeps its property name.
     */
    @Serializable
    data class Windows(
        @SerialName("full_day") val fullDay: Window,
        @SerialName("half_day_am") val halfDayAm: Window,
        @SerialName("half_day_pm") val halfDayPm: Window,
        val sunset: Window,
    )

    /**
     * Start and end stay plain strings, never parsed as times.
     */
    @Serializable
    data class Window(val start: String, val end: String)
}
