package it.selvitro.customer.features.product

import it.selvitro.customer.api.TourTransport

/**
 * The transport leg chosen for one visit stop: where it starts from, its
 * [quote] and start time, and whether the [listino] applies.
 */
data class VisitTransportChoice(
    val fromSlug: String,
    val fromName: String,
    val quote: TourTransport.Quote?,
    val startTime: String?,
    val listino: Boolean = false,
)
