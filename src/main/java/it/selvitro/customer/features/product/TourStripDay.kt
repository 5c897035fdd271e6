package it.selvitro.customer.features.product

/**
 * One day of the departure strip: its date, its state and whether it is today.
 */
data class TourStripDay(
    val date: String,
    val state: TourDayState,
    val isToday: Boolean,
)
