/*
 * Serializable preview of one booking, where reference, vertical and status are required and
 * everything else is optional.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Only status uses a custom serializer, TripStatusSerializer, and fields with null defaults may be
 * absent from the input when decoding.
 */
@Serializable
data class BookingPreview(
    val ref: String,
    val vertical: TripSummary.Vertical,
    val title: String? = null,
    val startDate: String? = null,
    val startTime: String? = null,
    val guests: Int? = null,
    @Serializable(with = TripStatusSerializer::class)
    val status: TripSummary.Status,
    // Importo già versato.
    val paidAmount: Double? = null,
    // Importo totale della prenotazione.
    val total: Double? = null,
)
