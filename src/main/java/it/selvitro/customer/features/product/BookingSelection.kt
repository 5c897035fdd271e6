package it.selvitro.customer.features.product

/** The currently picked dates and guests. */
data class BookingSelection(
    val date: String? = null,          // select-one
    val checkIn: String? = null,       // select-range
    val checkOut: String? = null,
    val guests: Int,
    val nights: Int,
)
