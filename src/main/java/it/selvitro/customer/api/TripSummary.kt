/*
 * Describes one trip-list row as a kotlinx.serialization model decoded from the wire. Custom
 * serializers handle instants, URLs, line-item lists, status and leg. The nested enums and value
 * classes are decoded as part of the row. Two computed properties, `id` and `isCarRental`, read
 * the decoded fields and are not serialized because they have no backing field.
 */
package it.selvitro.customer.api

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the trips list. Holds what a card renders plus [ref] (to open the
 * detail) and [vertical]. Money fields are optional decimal amounts and are never
 * forced to 0.
 */
@Serializable
data class TripSummary(
    val ref: String,
    val vertical: Vertical,
    val status: Status,
    val title: String? = null,
    val place: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val startTime: String? = null,
    @Serializable(with = InstantSerializer::class)
    val startsAt: Instant? = null,
    val guests: Int? = null,
    /** Decoded lossily, since the value is not always a valid URL. */
    @Serializable(with = TolerantUrlSerializer::class) val imageUrl: String? = null,
    val isPast: Boolean,
    val driver: Driver? = null,
    val vehicle: Vehicle? = null,
    val flightNumber: String? = null,
    val total: Double? = null,
    val paidAmount: Double? = null,
    val refundedAmount: Double? = null,
    val review: Review? = null,
    val locale: String? = null,
    val leg: Leg? = null,
    /** List-index key; when present it identifies the row instead of [ref]. */
    val listKey: String? = null,
    val linkedRef: String? = null,
    @Serializable(with = InstantSerializer::class)
    val respondBy: Instant? = null,
    val tender: Tender? = null,
    @Serializable(with = LossyRigheCorsa::class) val addons: List<RigaCorsa> = emptyList(),
    @Serializable(with = LossyRigheCorsa::class) val details: List<RigaCorsa> = emptyList(),
    /** Default false when absent on the wire. */
    val rentalDocumentsTodo: Boolean = false,
    /** Scooter family only: `"scooter"` or `"car"`, matched verbatim. */
    val rentalKind: String? = null,
) {
    /** Stable list-row identity: [listKey] when present, otherwise [ref]. */
    val id: String get() = listKey ?: ref

    /** Whether this scooter-family row is a car rental, keyed off [rentalKind]. */
    val isCarRental get() = vertical == Vertical.SCOOTER && rentalKind == "car"

    /**
     * Each constant decodes from its lowercase serial name. `isCarRental` tests for SCOOTER, so
     * renaming that constant or its serial name changes which rows count as car rentals.
     */
    @Serializable
    enum class Vertical {
        @SerialName("transfer") TRANSFER,
        @SerialName("tour") TOUR,
        @SerialName("boat") BOAT,
        @SerialName("stay") STAY,
        @SerialName("scooter") SCOOTER,
    }
    @Serializable(with = TripStatusSerializer::class) enum class Status(val wire: String) {
        PENDING_REQUEST("pending_request"),
        AWAITING_DEPOSIT("awaiting_deposit"),
        CONFIRMED("confirmed"),
        DRIVER_ASSIGNED("driver_assigned"),
        COMPLETED("completed"),
        CANCELLED("cancelled"),
        REFUNDED("refunded"),
        EXPIRED("expired"),
        NO_SHOW("no_show"),
        DECLINED("declined"),
        DISPUTED("disputed"),
        UNKNOWN("unknown"),
    }
    /**
     * Follows the same pattern as Status: a `wire` string per constant, with decoding delegated to
     * TripLegSerializer instead of the default enum mapping.
     */
    @Serializable(with = TripLegSerializer::class) enum class Leg(val wire: String) {
        SINGLE("single"),
        OUTBOUND("outbound"),
        RETURN("return"),
    }

    /**
     * `jobId` has no default, so a tender object without it fails to decode. An absent
     * `offerCount` becomes 0, unlike the row's money fields, which stay null.
     */
    @Serializable
    data class Tender(
        val jobId: String,
        val offerCount: Int = 0,
    )

    @Serializable
    data class Review(val rating: Int)

    /**
     * Both fields default to null, so an empty JSON object still decodes into a Vehicle.
     */
    @Serializable
    data class Vehicle(val name: String? = null, val plate: String? = null)

    /**
     * `displayName` is the only required field. The optional rating fields stay null when absent.
     * `avatarUrl` uses the same tolerant URL decoding as the row's `imageUrl`.
     */
    @Serializable
    data class Driver(
        val displayName: String,
        val rating: Double? = null,
        val reviewCount: Int? = null,
        @Serializable(with = TolerantUrlSerializer::class) val avatarUrl: String? = null,
    )
}
