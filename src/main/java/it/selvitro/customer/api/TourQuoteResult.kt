package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Result of a tour quote request. */
@Serializable
data class TourQuoteResult(
    val outcome: String,
    val ref: String? = null,
    val jobId: String? = null,
    val bookingRequestId: String? = null,
    @Serializable(with = LenientNullableIntSerializer::class)
    val operators: Int? = null,
)
