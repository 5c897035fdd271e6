/*
 * Holds the editable contact fields of a transfer request as Compose state, so composables reading
 * them recompose on each change. A caller can seed name and phone with prefill, then call
 * validationError for the first failing field's message, then read the normalized phone and email
 * getters, which reuse the same parsers as the checks.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.R
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.product.TourRequestRules

/// Transient contact/flight state for the transfer handoff.
class TransferContactForm(
    // True when the shopper is a guest (signed out), is offered an account and
    // must provide the contact email.
    val offerAccount: Boolean,
) {
    var name by mutableStateOf("")
    var email by mutableStateOf("")
    var phone by mutableStateOf("")
    var pickup by mutableStateOf("")
    var flight by mutableStateOf("")

    /**
     * Never set by this class; validationError returns its message rather than storing it here.
     */
    var error: String? by mutableStateOf(null)

    /// Prefill the traveler name / phone from the signed-in profile.
    /// The name is only filled when blank, the phone only when the current one
    /// doesn't parse and the profile's does. Never auto-fills the email.
    fun prefill(profile: TravelerProfile) {
        if (name.isBlank()) profile.displayName?.let { name = it }
        val existing = phone
        // A typed phone that already parses is kept, and the profile's phone replaces it only if
        // that one parses too.
        if (TourRequestRules.e164(existing) == null) {
            profile.phone?.takeIf { TourRequestRules.e164(it) != null }
                ?.let { phone = it }
        }
    }

    /// Field validation with loud, field-specific messages. Null when valid.
    fun validationError(strings: Strings): String? = when {
        // Checks run name, email, phone, so only the first failing field's message is returned;
        // email is checked only for guests.
        TourRequestRules.splitName(name) == null -> strings.get(R.string.transferlive_err_name)
        offerAccount && TransferLiveCopy.validEmail(email) == null -> strings.get(R.string.transferlive_err_email)
        TourRequestRules.e164(phone) == null -> strings.get(R.string.transferlive_err_phone)
        else -> null
    }

    /// Backend-canonical E.164 phone, or null when it doesn't parse. Mirrors
    /// [validationError]'s phone check.
    val normalizedPhone: String?
        get() = TourRequestRules.e164(phone)

    /// The shopper-typed contact email, or null when absent/invalid.
    val normalizedEmail: String?
        get() = TransferLiveCopy.validEmail(email)
}
