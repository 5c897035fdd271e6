/*
 * A product's full detail, decoded and encoded with kotlinx.serialization, built around a required
 * summary card. Most fields have defaults, so JSON may omit them and they come back as empty lists
 * or nulls. The nested classes hold the parts of the detail: itinerary steps, meeting point,
 * cancellation terms, operator, stay data and group price tiers. Two helpers derive values: a
 * group price lookup by guest count and the normalized gallery list.
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only card, cancellation, bookingMode and webUrl lack defaults, so decoding fails when any of
 * them is missing.
 */
@Serializable
data class ProductDetail(
    val card: ProductCard,
    val gallery: List<String> = emptyList(),
    val description: String = "",
    val highlights: List<String> = emptyList(),
    val inclusions: List<String> = emptyList(),
    val notIncluded: List<String> = emptyList(),
    val requirements: List<String> = emptyList(),
    val itinerary: List<ItineraryStep> = emptyList(),
    val meetingPoint: MeetingPoint? = null,
    val durationLabel: String? = null,
    val maxGuests: Int? = null,
    val languages: List<String> = emptyList(),
    val departureTime: String? = null,
    val cancellation: Cancellation,
    // Chiave JSON "operator".
    @SerialName("operator") val operatorInfo: Operator? = null,
    val bookingMode: BookingMode,
    val stay: StayInfo? = null,
    // Serializzata con StrictUrlSerializer.
    @Serializable(with = StrictUrlSerializer::class) val webUrl: String,
    val boat: BoatInfo? = null,
    val hasDepartures: Boolean? = null,
    val childDiscount: Double? = null,
    val placeName: String? = null,
    val groupTiers: List<GroupTier> = emptyList(),
    val rental: RentalSheet? = null,
) {
    @Serializable
    data class ItineraryStep(val time: String? = null, val title: String, val description: String? = null)

    /**
     * Only the address is required; coordinates may be absent, alone or together.
     */
    @Serializable
    data class MeetingPoint(val address: String, val lat: Double? = null, val lng: Double? = null)

    @Serializable
    data class Cancellation(val code: String, val text: String)

    @Serializable
    data class Operator(val name: String, val rating: Double? = null, val reviewCount: Int? = null)

    /**
     * Guests, bedrooms and bathrooms default to 0 when absent, while beds stays null.
     */
    @Serializable
    data class StayInfo(
        val checkInStart: String? = null, val checkInEnd: String? = null, val checkOut: String? = null,
        val touristTax: Double? = null, val cleaningFee: Double? = null, val minStay: Int? = null,
        val houseRules: String? = null,
        val guests: Int = 0, val bedrooms: Int = 0, val bathrooms: Int = 0, val beds: Int? = null,
        val amenities: List<String> = emptyList(),
    )

    @Serializable
    data class GroupTier(val minGuests: Int, val maxGuests: Int, val price: Double)

    /** Prezzo di gruppo per [guests] (almeno 1): primo scaglione il cui massimo lo copre, `null` se oltre tutti gli scaglioni. */
    fun groupTier(guests: Int): GroupTier? {
        /**
         * Only maxGuests is checked and the list order decides, so tiers must be ascending; with
         * tiers 1–4 and 5–8, guests 0 becomes 1 and gets the first, 6 gets the second, 10 gets
         * null.
         */
        val g = maxOf(1, guests); return groupTiers.firstOrNull { g <= it.maxGuests }
    }

    /**
     * Recomputed on each access; entries for which normalize returns null are dropped, so the
     * result can be shorter than gallery.
     */
    val galleryUrls: List<String> get() = gallery.mapNotNull { ImageUrls.normalize(it) }
}
