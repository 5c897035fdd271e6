/*
 * The editable copy of a transfer tender's route, for the "change request" sheet. It is seeded
 * from the tender's route and remembers each original value, so the sheet can show what changed
 * and body() can send only the changed fields. Every editable field is Compose snapshot state, so
 * TenderEditSheet recomposes on each edit; changed and hasChanges are recomputed on every read.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.R
import it.selvitro.customer.api.TenderView
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.DateLabels
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A tender's route as the customer edits it. The date and time come from the route's own
 * `date`/`time` when present, otherwise from its pickup instant in the Rome zone.
 */
class TenderEditForm(route: TenderView.Route) {
    /** The places' names, shown when no address was typed. */
    val fromName: String = route.fromName
    val toName: String = route.toName

    val originalPickup: String = route.pickupAddress.orEmpty()
    val originalDropoff: String = route.dropoffAddress.orEmpty()
    val originalDate: LocalDate? =
        route.date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: TransferLiveCopy.instant(route.pickupIso)?.atZone(DateLabels.ROME)?.toLocalDate()
    val originalTime: LocalTime? =
        route.time?.let { parseTime(it) }
            ?: TransferLiveCopy.instant(route.pickupIso)?.atZone(DateLabels.ROME)?.toLocalTime()?.withSecond(0)?.withNano(0)
    val originalPax: Int = route.pax
    val originalLargeLuggage: Boolean = (route.luggage ?: route.luggageKind) == "large"

    var pickup by mutableStateOf(originalPickup)
    var dropoff by mutableStateOf(originalDropoff)
    var date by mutableStateOf(originalDate)
    var time by mutableStateOf(originalTime)
    var pax by mutableIntStateOf(originalPax)
    var largeLuggage by mutableStateOf(originalLargeLuggage)

    /** The fields of the form. */
    enum class Field { PICKUP, DROPOFF, DATE, TIME, PAX, LUGGAGE }

    /** The fields that differ from the tender as it stands; addresses are compared trimmed. */
    val changed: Set<Field>
        get() = buildSet {
            if (pickup.trim() != originalPickup.trim()) add(Field.PICKUP)
            if (dropoff.trim() != originalDropoff.trim()) add(Field.DROPOFF)
            if (date != originalDate) add(Field.DATE)
            if (time != originalTime) add(Field.TIME)
            if (pax != originalPax) add(Field.PAX)
            if (largeLuggage != originalLargeLuggage) add(Field.LUGGAGE)
        }

    /** At least one field differs: the sheet only sends a real change. */
    val hasChanges: Boolean get() = changed.isNotEmpty()

    /** The warning's lead: how many offers the change withdraws; null with none. */
    fun warningTitle(offers: Int, strings: Strings): String? =
        if (offers <= 0) null
        else strings.count(offers, R.string.gara_edit_warning_one, R.string.gara_edit_warning)

    /** The warning's body: drivers are told and quote the new request. */
    fun warningBody(strings: Strings): String = strings.get(R.string.gara_edit_warning_body)

    /** The changes for editTender: only the changed fields, under the tender body's keys. */
    fun body(): JsonObject {
        val changed = changed
        return buildJsonObject {
            if (Field.PICKUP in changed) put("pickupAddress", pickup.trim())
            if (Field.DROPOFF in changed) put("dropoffAddress", dropoff.trim())
            if (Field.DATE in changed) date?.let { put("date", it.toString()) }
            if (Field.TIME in changed) time?.let { put("time", timeString(it)) }
            if (Field.PAX in changed) put("pax", pax)
            if (Field.LUGGAGE in changed) put("luggage", if (largeLuggage) "large" else "cabin")
        }
    }

    companion object {
        /** "HH:mm" */
        fun timeString(time: LocalTime): String =
            String.format(Locale.ROOT, "%02d:%02d", time.hour, time.minute)

        /** "HH:mm" (or "HH:mm:ss") into a time; null when it does not parse. */
        private fun parseTime(text: String): LocalTime? =
            runCatching { LocalTime.parse(text).withSecond(0).withNano(0) }.getOrNull()
    }
}
