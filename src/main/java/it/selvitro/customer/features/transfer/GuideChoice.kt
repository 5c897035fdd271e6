package it.selvitro.customer.features.transfer

/**
 * A guide booked for a stop: the guide's slug, the guide language and
 * the price, when one is known.
 */
data class GuideChoice(
    val slug: String,
    val language: String,
    val price: Double?,
)
