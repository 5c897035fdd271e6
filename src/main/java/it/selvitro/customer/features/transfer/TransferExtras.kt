/*
 * Holds the add-ons and ride details picked in the transfer funnel and turns them into request
 * JSON. writeTo emits stops, guides, the second pickup and disposal hours, then calls
 * writeDetailsTo for child seats, sign, note, bulky items and the pickup info type; writeDetailsTo
 * can also be called on its own. pricedAddons lists the same three add-ons as a separate array,
 * and needsQuote is true whenever any of them is set. Blank text fields are left out, and the
 * writers clamp numbers to fixed ranges before output.
 */
package it.selvitro.customer.features.transfer

import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The add-ons and per-ride details chosen in the transfer funnel.
 */
data class TransferExtras(
    val stop: StopChoice? = null,
    val secondPickup: String? = null,
    /** Hours at disposal; `null` = no disposal. */
    val disposalHours: Int? = null,
    val childSeatAges: List<Int> = emptyList(),
    val signName: String = "",
    val bulky: Map<BulkyKind, Int> = emptyMap(),
    val pickupInfo: PickupInfo = PickupInfo.FLIGHT,
    val pickupNumber: String = "",
    val returnDate: LocalDate? = null,
    val returnTime: LocalTime? = null,
    val note: String = "",
) {
    /**
     * True when a stop, a second pickup or disposal hours are chosen, i.e. add-ons that change
     * the total.
     */
    val needsQuote: Boolean
        get() = stop != null || !secondPickup.isNullOrBlank() || disposalHours != null

    /** Whether any add-on is chosen. */
    val hasAddons: Boolean get() = needsQuote

    /** Total bulky units across kinds. */
    val bulkyCount: Int get() = bulky.values.sum()

    /** Writes stops, guides, second pickup and disposal hours, then the ride details. */
    fun writeTo(body: JsonObjectBuilder) {
        // Stops and guides each go out as one-element arrays, and a guide is read only from the
        // chosen stop.
        stop?.let { choice ->
            body.put("stops", JsonArray(listOf(buildJsonObject {
                put("label", choice.label.trim())
                // Minutes are clamped to 15..720, so 5 is written as 15 and 900 as 720.
                put("minutes", choice.minutes.coerceIn(15, 720))
                choice.stopKey?.let { put("stopKey", it) }
            })))
            choice.guide?.let { guide ->
                body.put("guides", JsonArray(listOf(buildJsonObject {
                    put("slug", guide.slug)
                    put("language", guide.language)
                })))
            }
        }
        // The address is trimmed first and skipped when empty, so a whitespace-only entry writes
        // nothing.
        secondPickup?.trim()?.takeIf { it.isNotEmpty() }?.let {
            body.put("secondPickup", buildJsonObject { put("address", it) })
        }
        // Disposal hours clamped to 1..12.
        disposalHours?.let { body.put("disposalHours", it.coerceIn(1, 12)) }
        writeDetailsTo(body)
    }

    /**
     * Requested add-ons (stop, second pickup, disposal) as a JSON array, without amounts.
     */
    fun pricedAddons(): JsonArray = buildJsonArray {
        stop?.let { choice ->
            add(buildJsonObject {
                put("kind", "stop")
                // The label is trimmed and then cut to 80 characters, and the address below is cut
                // to 160.
                put("label", choice.label.trim().take(80))
                put("minutes", choice.minutes)
            })
        }
        secondPickup?.trim()?.takeIf { it.isNotEmpty() }?.let { rawAddress ->
            add(buildJsonObject {
                put("kind", "second_pickup")
                put("address", rawAddress.take(160))
            })
        }
        disposalHours?.let { hours ->
            add(buildJsonObject {
                put("kind", "disposal")
                put("hours", hours)
            })
        }
    }

    /** Child seats, sign name, note, bulky items and the pickup info type. */
    fun writeDetailsTo(body: JsonObjectBuilder) {
        if (childSeatAges.isNotEmpty()) {
            // Each age is clamped to 0..12, so 14 is written as 12 and -1 as 0.
            body.put("childSeatAges", JsonArray(childSeatAges.map { JsonPrimitive(it.coerceIn(0, 12)) }))
        }
        // Trimming runs before the 60-character cut and the empty check, so a name made only of
        // spaces is omitted, as is the note below.
        val sign = signName.trim().take(60).ifEmpty { null }
        sign?.let { body.put("signName", it) }
        val rawNotes = note.trim().take(500).ifEmpty { null }
        rawNotes?.let { body.put("note", it) }
        // Zero or negative quantities are dropped, and entries follow BulkyKind declaration order
        // rather than map order.
        val cleanBulky = bulky.filterValues { it > 0 }
        if (cleanBulky.isNotEmpty()) {
            body.put("bulkyItems", JsonArray(BulkyKind.entries
                .mapNotNull { kind ->
                    cleanBulky[kind]?.let {
                        buildJsonObject {
                            put("kind", kind.wire)
                            put("qty", it)
                        }
                    }
                }))
        }
        // The info type is written only when a pickup number is filled in, so the default FLIGHT
        // on its own adds nothing.
        if (pickupNumber.isNotBlank()) {
            body.put("pickupInfoType", pickupInfo.wire)
        }
    }

    /**
     * seatAges expands per-band counts in SeatAge order, so two seats in the first band and one in
     * the second give three entries: the first band's years twice, then the second's once; absent
     * bands add none.
     */
    companion object {
        /** One entry per seat, at its band's age in years. */
        fun seatAges(counts: Map<SeatAge, Int>): List<Int> =
            SeatAge.entries.flatMap { age ->
                List(counts[age] ?: 0) { age.years }
            }
    }
}
