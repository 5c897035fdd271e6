/*
 * Holds the contact form and send state for a boat enquiry as Compose state, so the UI recomposes
 * when a field or the phase changes. The product comes from the intent only when it is a boat
 * product. The UI uses isRequestable and validationError to enable the CTA. prefill can top up
 * fields from a saved profile, and submit moves phase from Editing to Sending, then to Sent or
 * back to Editing with an error set.
 */
package it.selvitro.customer.features.booking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.CheckoutDrafting
import it.selvitro.customer.api.CheckoutRequesting
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.product.TourRequestModel
import it.selvitro.customer.features.product.TourRequestRules
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * State holder for a boat booking request. It checks out through the
 * checkout draft: `createCheckoutDraft` returns the server-priced quote,
 * then `sendCheckoutRequest` files the enquiry against that same draft.
 * The quote is never recomputed client-side.
 *
 * One option per enquiry: the enquiry is for `product.optionId` at the
 * chosen date. [submit] validates the contact details, then creates the
 * draft and sends the request.
 */
class BoatRequestModel(
    val intent: BookingIntent,
    private val strings: Strings,
    /**
     * The country the phone prefix default keys off; defaults to the device
     * country, or null when that is empty.
     */
    region: String? = Locale.getDefault().country.ifEmpty { null },
) {

    // Only Editing accepts a submit, Sending marks the busy state, and Sent carries what the
    // server returned for the confirmation screen.
    sealed interface Phase {
        data object Editing : Phase
        data object Sending : Phase
        data class Sent(
            val ref: String,
            val respondBy: Instant?,
            val hostName: String?,
        ) : Phase
    }

    var name by mutableStateOf("")
    // Starts as the regional prefix plus a trailing space, so the user types the local number
    // after it.
    var phone by mutableStateOf(
        TourRequestRules.defaultPrefix(strings.language, region) + " ",
    )
    // The setter is private, so only submit moves the phase.
    var phase by mutableStateOf<Phase>(Phase.Editing)
        private set
    var error by mutableStateOf<String?>(null)

    // Null when the item is not a Product or its kind is not BOAT. In that case isRequestable is
    // false, checkoutItem returns null and submit returns without changing anything.
    private val product: BookingIntent.Product? =
        (intent.item as? BookingIntent.Product)?.takeIf { it.kind == ProductKind.BOAT }

    val isRequestable: Boolean get() = product?.date != null && product.optionId != null
    val isBusy: Boolean get() = phase is Phase.Sending

    /** autofill from the saved traveler profile: name when blank, phone when the current one isn't valid */
    fun prefill(profile: TravelerProfile) {
        val n = profile.displayName
        if (name.isBlank() && n != null) name = n
        val p = profile.phone
        // A phone number the user has already typed and that passes e164 is kept. The profile
        // number replaces it only when the current value fails and the profile value passes.
        if (TourRequestRules.e164(phone) == null && p != null && TourRequestRules.e164(p) != null) phone = p
    }

    /** the validation gate the CTA shares with [submit] */
    fun validationError(): String? = when {
        TourRequestRules.splitName(name) == null -> strings.get(R.string.tours_short_err_name)
        TourRequestRules.e164(phone) == null -> strings.get(R.string.tours_short_err_phone)
        else -> null
    }

    /**
     * The `createCheckoutDraft` item — no client amount, the server prices it:
     * the `productId`, `slug`, the chosen start `date`, the party size and the
     * chosen `optionId`; `halfDay` only for the half-day option, else null.
     * Null while the item isn't fully chosen.
     */
    fun checkoutItem(): JsonObject? {
        val product = product ?: return null
        val date = product.date ?: return null
        val optionId = product.optionId ?: return null
        return buildJsonObject {
            put("type", "boat")
            put("productId", product.id)
            put("slug", product.slug)
            put("date", date)
            // A missing party size is sent as 1.
            put("guests", product.guests ?: 1)
            put("optionId", optionId)
            // The halfDay key is always present. For example, optionId "full-day" with a halfDay
            // value still sends JsonNull.
            if (product.halfDay != null && optionId == "half-day") put("halfDay", product.halfDay)
            else put("halfDay", JsonNull)
        }
    }

    /**
     * Validate → checkout draft → booking request. The quote is never
     * recomputed locally: `createCheckoutDraft` returns the server-priced
     * `total` and `sendCheckoutRequest` files the enquiry against it.
     * Unauthorized propagates to the caller; a `409 not_found` conflict maps
     * to "fully booked", anything else to the shared error message.
     */
    @Throws(ApiError.Unauthorized::class)
    suspend fun submit(drafts: CheckoutDrafting, requests: CheckoutRequesting) {
        // Blocks a second tap while a request is Sending or after it is Sent.
        if (phase !is Phase.Editing) return
        validationError()?.let { error = it; return }
        // Validation has already passed, so these lookups normally succeed. If checkoutItem is
        // null, submit returns with no error and the phase stays Editing.
        val pair = TourRequestRules.splitName(name) ?: return
        val number = TourRequestRules.e164(phone) ?: return
        val item = checkoutItem() ?: return

        error = null
        // The phase is set before the first suspension, so isBusy is already true while the draft
        // call is in flight.
        phase = Phase.Sending
        try {
            // create the checkout draft that prices the boat quote
            val created = drafts.createCheckoutDraft(item)
            // The total comes from the server quote first, then the intent's total, then 0.0.
            val sent = requests.sendCheckoutRequest(
                draftId = created.draftId,
                firstName = pair.first,
                lastName = pair.second,
                phone = number,
                message = null,
                expectedTotal = created.total ?: intent.total ?: 0.0,
            )
            phase = Phase.Sent(
                ref = sent.ref,
                respondBy = sent.respondBy,
                hostName = sent.hostName,
            )
        } catch (e: CancellationException) {
            // Resetting the phase keeps the form from staying stuck in the busy state after the
            // scope is cancelled.
            phase = Phase.Editing
            throw e // cooperative cancellation must keep unwinding
        } catch (e: ApiError.Unauthorized) {
            // drop the busy guard and let the caller handle the auth recovery
            phase = Phase.Editing
            throw e
        } catch (e: Exception) {
            phase = Phase.Editing
            // A non-ApiError exception is treated as Server(-1), so it gets the shared message.
            error = message(e as? ApiError ?: ApiError.Server(-1))
        }
    }

    /** server code → localized string. A decline maps 409 not_found to "fully booked" */
    private fun message(error: ApiError): String {
        if (error is ApiError.Conflict) {
            // Only the text after the last colon is compared: "booking:not_found" gives
            // "not_found", and a code with no colon is compared whole.
            val reason = error.code.substringAfterLast(':')
            if (reason == "not_found") return strings.get(R.string.tours_short_err_full)
        }
        // For a non-boat intent, the guests value falls back to 1.
        return TourRequestModel.messageFor(error, hasOperator = false, seatsMax = product?.guests ?: 1, strings = strings)
    }
}
