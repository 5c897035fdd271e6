/*
 * Holds the state of the last-minute form and validates it field by field. It also turns the form
 * into a JsonObject. from() builds a starting instance from a preview prefill. json() does no
 * validation itself and copies most fields as typed: it trims only name and email, and strips
 * spaces from phone. needsEmail decides both whether email is validated and whether it is
 * included.
 */
package it.selvitro.customer.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Form "Ultimo minuto". Validazione: nome almeno 2 caratteri, email solo se
 * richiesta, phone `+` seguito da 7..17 cifre, indirizzi almeno 3 caratteri,
 * numero volo richiesto se pickupType non è "address" e non è marcato come sconosciuto.
 */
data class LastMinuteForm(
    val name: String = "",
    val email: String = "",
    val needsEmail: Boolean = false,
    val phone: String = "",
    val pickupAddress: String = "",
    val dropoffAddress: String = "",
    val pickupType: String = "address",
    val pickupValue: String = "",
    val pickupUnknown: Boolean = false,
    val childSeat: Boolean = false,
    val childSeatNote: String = "",
    val luggage: String = "",
    val acceptedTerms: Boolean = false,
) {
    fun json(): JsonObject = buildJsonObject {
        put("name", name.trim())
        // Spaces are stripped here the same way as in the phone check. "+39 333 1234567" has 12
        // digits, so it passes and is sent as "+393331234567".
        put("phone", phone.replace(" ", ""))
        put("pickupAddress", pickupAddress)
        put("dropoffAddress", dropoffAddress)
        put("pickupType", pickupType)
        put("pickupValue", pickupValue)
        put("pickupUnknown", pickupUnknown)
        put("childSeat", childSeat)
        put("childSeatNote", childSeatNote)
        put("luggage", luggage)
        put("acceptedTerms", acceptedTerms)
        // When needsEmail is false, the email key is left out entirely rather than sent empty.
        if (needsEmail) put("email", email.trim())
    }

    /** Primo errore (stabile/ordinato) o null se valido. */
    val firstError: String?
        get() {
            // The checks run in a fixed order and return the key of the first failure. A name "A"
            // together with a bad phone yields "nome", not "telefono".
            if (name.trim().length < 2) return "nome"
            if (needsEmail && !Regex("""^[^\s@]+@[^\s@]+\.[^\s@]+$""").matches(email.trim())) return "email"
            if (!Regex("""^\+\d{7,17}$""").matches(phone.replace(" ", ""))) return "telefono"
            if (pickupAddress.trim().length < 3) return "pickup"
            if (dropoffAddress.trim().length < 3) return "dropoff"
            // For any pickupType other than "address", a blank pickupValue passes only if
            // pickupUnknown is set.
            if (pickupType != "address" && pickupValue.isBlank() && !pickupUnknown) return "numeroVolo"
            if (!acceptedTerms) return "termini"
            return null
        }

    companion object {
        /** Precompila dal prefill della preview. pickupUnknown NON viene preselezionato. */
        fun from(prefill: LinkSummary.Prefill, needsEmail: Boolean = false): LastMinuteForm = LastMinuteForm(
            name = prefill.name ?: "",
            needsEmail = needsEmail,
            phone = prefill.phone ?: "",
            pickupAddress = prefill.pickup ?: "",
            dropoffAddress = prefill.dropoff ?: "",
            pickupType = if (!prefill.flight.isNullOrBlank()) "flight" else "address",
            pickupValue = prefill.flight ?: "",
            childSeat = prefill.childSeat,
        )
    }
}
