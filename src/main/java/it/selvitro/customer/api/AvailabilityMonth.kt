/*
 * Serializable availability for one month of an item, as a list of per-day entries.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityMonth(
    val type: String,
    val id: String,
    val month: String,
    val days: List<Day> = emptyList(),
) {
    @Serializable
    data class Day(
        val date: String,
        val available: Boolean,
        val slots: Int? = null,
        val price: Double? = null,
    )
}
