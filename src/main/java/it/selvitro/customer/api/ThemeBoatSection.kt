/*
 * Declares the serializable shape of a themed boat trip section and its cards. Only theme is
 * required at section level, and per-field serializers decode the card price, boat count and image
 * URL.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Theme-flavoured boat trip section: a [theme], an optional [heading] and its [cards].
 * A missing `heading` or `cards` decodes as an empty section.
 *
 * [cards] and the card fields use lenient serializers so that one malformed card value
 * does not fail the whole section.
 */
@Serializable
data class ThemeBoatSection(
    val theme: String,
    val heading: String = "",
    @Serializable(with = LossyThemeBoatCards::class)
    val cards: List<Card> = emptyList(),
) {
    /**
     * Only departure, destination and title have no defaults, so they must be present; an absent
     * fromPrice stays null and an absent boats count is 0.
     */
    @Serializable
    data class Card(
        val departure: PlaceRef,
        val destination: String,
        val title: String,
        @Serializable(with = LenientDoubleSerializer::class)
        val fromPrice: Double? = null,
        @Serializable(with = LenientIntSerializer::class)
        val boats: Int = 0,
        @Serializable(with = TolerantUrlSerializer::class)
        val imageUrl: String? = null,
    )
}
