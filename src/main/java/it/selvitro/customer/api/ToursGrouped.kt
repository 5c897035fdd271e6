/*
 * Models a grouped tours response in which every field has a default, so keys absent from the
 * input yield null or empty values. Each list is read through a custom serializer. The helper
 * methods search the driver metas, pick themes with a positive count, and trim a theme's boat
 * section down to priced cards.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class ToursGrouped(
    val from: PlaceRef? = null,
    @Serializable(with = LossyTourItems::class) val guided: List<TourItem> = emptyList(),
    val driver: Driver = Driver(),
    @Serializable(with = LossyTourItems::class) val sharedBoats: List<TourItem> = emptyList(),
    @Serializable(with = LossyTourItems::class) val activities: List<TourItem> = emptyList(),
    @Serializable(with = LossyTourThemes::class) val themes: List<TourTheme> = emptyList(),
    @Serializable(with = LossyThemeBoats::class) val themeBoats: List<ThemeBoatSection> = emptyList(),
) {
    /**
     * Defaults to a total of 0 and empty lists, so input without a driver object still gives a
     * usable value.
     */
    @Serializable
    data class Driver(
        @Serializable(with = LenientIntSerializer::class) val total: Int = 0,
        @Serializable(with = LossyTourMetas::class) val metas: List<TourMeta> = emptyList(),
        @Serializable(with = LossyTourMetas::class) val elsewhere: List<TourMeta> = emptyList(),
        @Serializable(with = LossyTourItems::class) val stopovers: List<TourItem> = emptyList(),
    )

    /**
     * Metas are searched first, and elsewhere is checked only when no meta matches, so a key
     * present in both returns the metas entry.
     */
    fun meta(key: String): TourMeta? =
        driver.metas.firstOrNull { it.key == key } ?: driver.elsewhere.firstOrNull { it.key == key }

    /** Theme with the given key, only when it has a positive count. */
    fun theme(key: String?): TourTheme? =
        key?.let { k -> themes.firstOrNull { it.key == k && it.count > 0 } }

    /** Tour boats for a theme — only cards with a positive price;
     *  null when no such card remains. */
    fun boats(theme: String?): ThemeBoatSection? {
        if (theme == null) return null
        // Only the first section with a matching theme is used. A null fromPrice counts as 0.0, so
        // prices [null, 0.0, 12.5] keep one card. Filtering works on a copy and leaves themeBoats
        // unchanged.
        return themeBoats.firstOrNull { it.theme == theme }
            ?.let { s -> s.copy(cards = s.cards.filter { c -> (c.fromPrice ?: 0.0) > 0.0 }) }
            ?.takeIf { it.cards.isNotEmpty() }
    }
}
