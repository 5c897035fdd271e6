package it.selvitro.customer.api

/** Input to a customer quote request. */
data class TourQuoteRequest(
    val slug: String,
    val from: String,
    val date: String,
    val time: String?,
    val pax: Int,
    val name: String,
    val phone: String,
    val note: String?,
)
