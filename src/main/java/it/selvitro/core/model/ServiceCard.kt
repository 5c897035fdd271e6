/*
 * ServiceCard is a serializable ride record in which most fields are nullable with defaults, so a
 * payload may omit them; only id, pax, vehicleType, priceTotal, status, isExternal and source must
 * be present. The getter-only properties have no backing field, so kotlinx.serialization does not
 * write them; each recomputes its value from the raw string fields on every read. Parse failures
 * become null rather than exceptions, and every wall-clock conversion uses the Europe/Rome zone.
 */
package it.selvitro.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * Dati di una corsa.
 */
@Serializable
data class ServiceCard(
    val id: String,
    val refCode: String? = null,
    val date: String? = null,
    val slotTime: String? = null,
    val fromLabel: String? = null,
    val toLabel: String? = null,
    val routeLabel: String? = null,
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null,
    val pax: Int,
    val luggage: String? = null,
    val childSeat: Boolean? = null,
    val childSeats: Int? = null,
    val childSeatNote: String? = null,
    val notes: String? = null,
    val flightNumber: String? = null,
    val flightStatus: String? = null,
    val flightDelayMinutes: Int? = null,
    val flightEstimatedArrival: String? = null,
    val trainNumber: String? = null,
    val trainCarrier: String? = null,
    val trainStatus: String? = null,
    val trainDelayMinutes: Int? = null,
    val trainEstimatedArrival: String? = null,
    val vehicleType: String,
    val priceTotal: Double,
    val depositAmount: Double? = null,
    val balanceAmount: Double? = null,
    val balanceStatus: String? = null,
    val balanceMethod: String? = null,
    val balancePaidAt: String? = null,
    val balanceAuto: Boolean? = null,
    val status: String,
    val corsaStatus: String? = null,
    val assignedVehicleId: String? = null,
    val assignedVehicleLabel: String? = null,
    val assignedDriverId: String? = null,
    val assignedDriverName: String? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestLocale: String? = null,
    val trackingUrl: String? = null,
    val isExternal: Boolean,
    val cedibile: Boolean? = null,
    val serviceSheetUrl: String? = null,
    val contattato: Boolean? = null,
    val source: String,
    val supplierName: String? = null,
    val createdAt: String? = null,
    val guestWaUrl: String? = null,
    val vehicleLocked: Boolean = false,
    val stopName: String? = null,
    val stopMinutes: Int? = null,
    val driverLateMinutes: Int? = null,
    val driverLateAt: String? = null,
    val live: RideLive? = null,
    val checkpoint: RideCheckpoint? = null,
    val checkpointDone: List<RideLiveDone>? = null,
    val noShowMinWaitMin: Int? = null,
    val noShowAllowedAt: String? = null,
    val pendingChange: PendingServiceChange? = null,
    val guestEmail: String? = null,
    val guestWaQuickUrl: String? = null,
    // Righe extra e dettaglio corsa.
    val addonLines: List<RigaCorsa>? = null,
    val detailLines: List<RigaCorsa>? = null,
) {
    /** Momento di creazione (epoch ms). Tollera timestamp con offset,
     *  Instant (Z) o solo-data (inizio giornata, Europe/Rome). */
    val createdAtValue: Long?
        get() {
            // A missing, empty or whitespace-only value returns null before any parsing is
            // attempted.
            val s = createdAt?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // The formats are tried in order, and each fallback runs only if the previous parse
            // threw. An exception inside a recoverCatching block is also caught, so if all three
            // fail, getOrNull yields null.
            return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
                .recoverCatching { Instant.parse(s).toEpochMilli() }
                .recoverCatching {
                    // A date-only value becomes local midnight in Rome, which is 22:00 or 23:00
                    // UTC on the previous day depending on daylight saving.
                    LocalDate.parse(s).atStartOfDay(ZoneId.of("Europe/Rome")).toInstant().toEpochMilli()
                }
                .getOrNull()
        }

    /** Inizio programmato (epoch ms, Europe/Rome), oppure null. */
    val scheduledStart: Long?
        get() = runCatching {
            // runCatching is inline, so this return leaves the getter directly: a missing date or
            // slotTime gives null without any parsing.
            val d = date ?: return null
            val t = slotTime ?: return null
            // Malformed date or time text throws here, and the surrounding runCatching turns that
            // into null. For example, slotTime "14:30" becomes 14:30 Rome local time.
            LocalDate.parse(d).atTime(LocalTime.parse(t)).atZone(ZoneId.of("Europe/Rome")).toInstant().toEpochMilli()
        }.getOrNull()

    /** Label agenzia: nome fisso se source è "bk", altrimenti il fornitore o "Diretto". */
    val agencyLabel: String
        get() = if (source == "bk") "Acme Travel" else (supplierName?.trim()?.takeIf { it.isNotEmpty() } ?: "Diretto")

    /** Orario arrivo stimato volo, "Arrivo stimato 14:35 (+18 min)" con ritardo
     *  da 15 minuti in su, oppure null. */
    val flightEstimatedArrivalLabel: String?
        get() {
            val raw = flightEstimatedArrival ?: return null
            // Only values with an offset or a zone designator are accepted; a bare local date-time
            // fails both parses, and the getter returns null.
            val instant = runCatching { OffsetDateTime.parse(raw).toInstant() }
                .recoverCatching { Instant.parse(raw) }
                .getOrNull() ?: return null
            // The offset carried in the string is discarded for display. For example, 12:35Z in
            // summer shows as 14:35.
            val lt = instant.atZone(ZoneId.of("Europe/Rome")).toLocalTime()
            // The two-digit padding shows 9:05 as "09:05".
            val hh = String.format("%02d:%02d", lt.hour, lt.minute)
            val delay = flightDelayMinutes
            // The suffix appears only from 15 minutes up: a delay of 14 shows only the time, while
            // 15 shows "(+15 min)". A null or negative delay also omits the suffix.
            return if (delay != null && delay >= 15) "Arrivo stimato $hh (+$delay min)"
            else "Arrivo stimato $hh"
        }

    /** Idem per il treno. */
    val trainEstimatedArrivalLabel: String?
        get() {
            // This mirrors the flight label using the train fields, so any change to the format or
            // the threshold has to be made in both getters.
            val raw = trainEstimatedArrival ?: return null
            val instant = runCatching { OffsetDateTime.parse(raw).toInstant() }
                .recoverCatching { Instant.parse(raw) }
                .getOrNull() ?: return null
            val lt = instant.atZone(ZoneId.of("Europe/Rome")).toLocalTime()
            val hh = String.format("%02d:%02d", lt.hour, lt.minute)
            // The same 15-minute threshold applies to trainDelayMinutes.
            val delay = trainDelayMinutes
            return if (delay != null && delay >= 15) "Arrivo stimato $hh (+$delay min)"
            else "Arrivo stimato $hh"
        }
}
