/*
 * Defines the kotlinx.serialization shape of a trip suggestion payload, where nearly every field
 * has a default so that a missing key decodes to null or an empty list instead of failing.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Trip suggestion list: an optional [Place] and time [Window] framing the
 * suggested [Item]s.
 *
 * Items are decoded and encoded through [LossySuggestions].
 */
@Serializable
data class TripSuggestions(
    val place: Place? = null,
    val window: Window? = null,
    @Serializable(with = LossySuggestions::class) val items: List<Item> = emptyList(),
) {
    /**
     * Both fields are required, so a place object missing either one fails to decode.
     */
    @Serializable
    data class Place(val slug: String, val name: String)

    /**
     * All three fields are optional strings with no parsing or ordering check between from and to;
     * `when` is backquoted because it is a Kotlin keyword.
     */
    @Serializable
    data class Window(
        val from: String? = null,
        val to: String? = null,
        val `when`: String? = null,
    )

    // `toSlug` is required; `fromSlug` falls back to "" when absent.
    @Serializable
    data class TransferLeg(val fromSlug: String = "", val toSlug: String, val fromName: String? = null, val toName: String? = null, val pax: Int? = null)

    /**
     * Only kind, slug and title are required; images may be null itself and may also hold null
     * entries, so callers must handle both levels.
     */
    @Serializable
    data class Item(
        val kind: String,
        val slug: String,
        val title: String,
        val subtitle: String? = null,
        // Decoded with TolerantUrlSerializer.
        @Serializable(with = TolerantUrlSerializer::class) val imageUrl: String? = null,
        val priceFrom: Double? = null,
        val priceUnit: String? = null,
        val transfer: TransferLeg? = null,
        val purpose: String? = null,
        val images: List<String?>? = null,
        val durationMinutes: Int? = null,
    )
}
