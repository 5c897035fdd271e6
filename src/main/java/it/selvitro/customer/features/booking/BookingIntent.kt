/*
 * Holds a serializable booking draft: an id, a creation instant written through InstantSerializer,
 * an optional total and one item that is either a Product or a Transfer. Which variant is read or
 * written is decided by ItemSerializer, named on the sealed Item interface, rather than by the
 * library's default sealed-class handling.
 */
package it.selvitro.customer.features.booking

import it.selvitro.customer.api.BookingMode
import it.selvitro.customer.api.InstantSerializer
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.RentalDeliveryChoice
import it.selvitro.customer.api.Vehicle
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A draft of a booking. The two item variants mirror the two booking flows: a product or a
 * transfer itinerary.
 */
@Serializable
data class BookingIntent(
    val id: String,
    @Serializable(with = InstantSerializer::class)
    val createdAt: Instant,
    val item: Item,
    val total: Double? = null,
) {
    /**
     * Because the serializer is named on the interface, every property typed as Item, including
     * item above, is encoded and decoded through ItemSerializer.
     */
    @Serializable(with = it.selvitro.customer.features.booking.ItemSerializer::class)
    sealed interface Item

    /**
     * Only kind, id, slug, title, bookingMode and priceUnit are required; every other field
     * defaults to null, so decoding accepts input that omits it.
     */
    @Serializable
    data class Product(
        val kind: ProductKind,
        val id: String,
        val slug: String,
        val title: String,
        val bookingMode: BookingMode,
        val priceFrom: Double? = null,
        val priceUnit: PriceUnit,
        val date: String? = null,
        val departureTime: String? = null,
        val checkIn: String? = null,
        val checkOut: String? = null,
        val nights: Int? = null,
        val guests: Int? = null,
        val cleaningFee: Double? = null,
        val optionId: String? = null,
        val optionTitle: String? = null,
        val halfDay: String? = null,
        val windowStart: String? = null,
        val windowEnd: String? = null,
        val durationLabel: String? = null,
        val confirmWithinHours: Int? = null,
        val delivery: RentalDeliveryChoice? = null,
    ) : Item

    /**
     * Unlike Product, every field except deposit and balance is required, so decoding fails when
     * any of them is missing.
     */
    @Serializable
    data class Transfer(
        val fromSlug: String,
        val fromName: String,
        val toSlug: String,
        val toName: String,
        val date: String,
        val time: String,
        val passengers: Int,
        val largeLuggage: Boolean,
        val vehicle: Vehicle,
        val deposit: Double? = null,
        val balance: Double? = null,
    ) : Item
}
