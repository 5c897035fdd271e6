/*
 * Holds the Compose state of a scooter rental checkout form and runs its request and payment flow.
 * The pickup controls change the inputs, and refreshQuote prices them by creating a draft that is
 * cached under a key built from those inputs. submit checks the form, re-quotes when the cache is
 * stale, sends the request once, then starts payment, and apply maps the payment result to a
 * phase. quote, quoteKey and unpaidRef are shared by these methods and decide whether a later
 * submit re-quotes, resends or only retries payment. startSend and cancelSend keep the running job
 * so it can be cancelled before payment starts.
 */
package it.selvitro.customer.features.booking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.CheckoutDrafting
import it.selvitro.customer.api.CheckoutRequesting
import it.selvitro.customer.api.DraftQuote
import it.selvitro.customer.api.RentalDeliveryChoice
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.product.TourRequestRules
import it.selvitro.customer.payments.DepositFlowResult
import it.selvitro.customer.payments.PaymentLauncher
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Customer UI state for the scooter checkout.
 *
 * The user chooses the pickup date and time (Europe/Rome) and the number of days.
 * This class turns that selection into the checkout-item JSON, keeps the quote for
 * the current inputs, and drives the request and payment phases.
 */
class RentalRequestModel(
    val productId: String,
    val slug: String,
    val title: String,
    val delivery: RentalDeliveryChoice?,
    private val strings: Strings,
    /** Today in Europe/Rome; the earliest selectable pickup day. */
    today: LocalDate = LocalDate.now(ROME),
    locale: String = strings.language,
) {
    /**
     * Pickup defaults to the day after today at 10:00, for one day.
     */
    var pickupDay by mutableStateOf(today.plusDays(1))
    var pickupTime by mutableStateOf(LocalTime.of(10, 0))
    var days by mutableStateOf(1)
    var requirementsAck by mutableStateOf(false)
    var name by mutableStateOf("")
    /**
     * Starts with the locale's dialling prefix plus a space, so the user types only the local
     * number.
     */
    var phone by mutableStateOf(TourRequestRules.defaultPrefix(locale, null) + " ")
    var note by mutableStateOf("")

    var phase: Phase by mutableStateOf(Phase.Editing)
    var error: String? by mutableStateOf(null)
    var quote: DraftQuote? by mutableStateOf(null)
        private set

    /** Inputs key the current [quote] was priced for. */
    private var quoteKey: String? = null
    /** Reference of a sent request that still awaits payment. */
    private var unpaidRef: String? = null

    private val minDay = today

    /** The selected pickup instant in Europe/Rome. */
    val pickupAt: ZonedDateTime get() = ZonedDateTime.of(pickupDay, pickupTime, ROME)
    /**
     * ZonedDateTime.plusDays keeps the local time, so pickup at 10:00 with days = 3 returns at
     * 10:00 three days later, even across a daylight-saving change.
     */
    val returnAt: ZonedDateTime get() = pickupAt.plusDays(days.toLong())

    val isBusy: Boolean get() = phase == Phase.Sending || phase == Phase.Paying
    /**
     * These three phases end the flow; Editing, Sending and Paying do not.
     */
    val isDone: Boolean get() = phase is Phase.Sent || phase is Phase.Booked || phase is Phase.PaymentPending

    // ---- rental controls ---------------------------------------------------

    fun shiftDay(by: Long) {
        val d = pickupDay.plusDays(by)
        // Today is the earliest allowed day, so the default of tomorrow can be moved back one day
        // but no further.
        if (!d.isBefore(minDay)) pickupDay = d
    }

    fun shiftHour(by: Long) {
        val t = pickupTime.plusHours(by)
        // A shift that leaves 07:00–20:00 is ignored, e.g. from 20:00 a +1 gives 21 and pickupTime
        // stays at 20:00.
        if (t.hour in 7..20) pickupTime = t
    }

    fun shiftDays(by: Int) {
        // Clamped to 1..30, e.g. 28 + 5 gives 30 and 1 - 1 gives 1.
        days = (days + by).coerceIn(1, 30)
    }

    // ---- quote & checkout ---------------------------------------------------

    /** The checkout-item wire shape for a `scooter` item. */
    fun checkoutItem(): JsonObject = buildJsonObject {
        put("type", "scooter")
        put("productId", productId)
        put("slug", slug)
        // Sent as explicit JSON nulls; the interval travels in the rental block instead.
        put("date", JsonNull)
        put("days", JsonNull)
        put("rental", buildJsonObject {
            // ISO_INSTANT writes UTC, e.g. 10:00 in Rome during summer (+02:00) becomes 08:00Z.
            put("pickupAt", ISO.format(pickupAt.toInstant()))
            put("returnAt", ISO.format(returnAt.toInstant()))
            put("halfDay", false)
            put("requirementsAck", requirementsAck)
        })
        // With no delivery choice the delivery key is left out entirely.
        delivery?.let { d ->
            put("delivery", buildJsonObject {
                put("mode", d.mode.wire)
                put("zoneId", d.zoneId)
                put("address", d.address)
            })
        }
    }

    /**
     * Name, phone and note are not part of the key, so editing them never forces a re-quote.
     */
    private fun inputsKey(): String = buildString {
        append(pickupAt).append('|').append(days).append('|').append(requirementsAck)
        append('|').append(delivery?.zoneId).append('|').append(delivery?.mode)
    }

    /** Why the form can't be sent yet, or null when it can. */
    fun validationError(): String? = when {
        // Checks run in this order and only the first failure is reported.
        !requirementsAck -> strings.get(R.string.rental_checkout_err_requirements)
        TourRequestRules.splitName(name) == null -> strings.get(R.string.tours_short_err_name)
        TourRequestRules.e164(phone) == null -> strings.get(R.string.tours_short_err_phone)
        else -> null
    }

    fun prefill(profile: TravelerProfile) {
        // Only fills a blank name, so text the user typed is kept.
        profile.displayName?.let { if (name.isBlank()) name = it }
        profile.phone?.let { p ->
            if (TourRequestRules.e164(phone) == null && TourRequestRules.e164(p) != null) phone = p
        }
    }

    /** Creates an unpaid draft for the current inputs unless one is already cached.
     *  On failure the quote is cleared and [error] explains. */
    suspend fun refreshQuote(drafts: CheckoutDrafting) {
        val key = inputsKey()
        if (quoteKey == key) return
        try {
            val draft = drafts.createCheckoutDraft(checkoutItem())
            // Inputs may change while the call is suspended; a stale result is dropped without
            // touching state.
            if (inputsKey() != key) return // superseded by newer inputs
            quote = draft
            quoteKey = key
            // A new draft means any earlier unpaid request no longer matches, so the next submit
            // sends again.
            unpaidRef = null
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (inputsKey() != key) return
            quote = null
            quoteKey = null
            // Exceptions that are not ApiError become Server(-1) and so produce the generic
            // message.
            error = message(e as? ApiError ?: ApiError.Server(-1))
        }
    }

    /**
     * Only Conflict errors carry a code here; every other error gets the generic message.
     */
    fun message(e: ApiError): String = when ((e as? ApiError.Conflict)?.code) {
        "not_bookable:requirements_required" -> strings.get(R.string.rental_checkout_err_requirements)
        "not_bookable:invalid_interval" -> strings.get(R.string.rental_checkout_err_interval)
        "not_bookable:unavailable", "unavailable" -> strings.get(R.string.rental_checkout_err_unavailable)
        "not_bookable:past_date" -> strings.get(R.string.rental_checkout_err_past)
        "not_bookable:delivery_address_required" -> strings.get(R.string.rental_delivery_address_required)
        else -> strings.get(R.string.rental_checkout_err_generic)
    }

    suspend fun submit(drafts: CheckoutDrafting, requests: CheckoutRequesting, payments: PaymentLauncher) {
        // Blocks repeat taps while busy and any submit after the flow has ended.
        if (phase != Phase.Editing) return
        validationError()?.let {
            error = it
            return
        }
        val split = TourRequestRules.splitName(name) ?: return
        val e164 = TourRequestRules.e164(phone) ?: return

        // If re-quoting fails, quote is null and the return below leaves the error set by
        // refreshQuote.
        if (quote == null || quoteKey != inputsKey()) refreshQuote(drafts)
        val draft = quote ?: return
        error = null

        val ref = try {
            // With an unpaid ref already stored, the request is not sent again and only payment is
            // retried.
            unpaidRef ?: run {
                phase = Phase.Sending
                val sent = requests.sendCheckoutRequest(
                    draft.draftId,
                    split.first,
                    split.second,
                    e164,
                    note.trim().ifEmpty { null },
                    draft.total ?: 0.0,
                )
                // Without payNow the request needs no payment and the flow ends in Sent.
                if (sent.payNow == null) {
                    phase = Phase.Sent(sent.ref, sent.respondBy)
                    return
                }
                // Stored before payment so a canceled or failed payment can be retried without a
                // second request.
                unpaidRef = sent.ref
                sent.ref
            }
        } catch (e: CancellationException) {
            phase = Phase.Editing
            throw e
        } catch (e: ApiError.Unauthorized) {
            phase = Phase.Editing
            throw e
        } catch (e: Exception) {
            val apiError = e as? ApiError ?: ApiError.Server(-1)
            phase = Phase.Editing
            // A conflict invalidates the quote so the next submit re-quotes.
            if (apiError is ApiError.Conflict) {
                quote = null
                quoteKey = null
            }
            error = message(apiError)
            return
        }
        // Don't start the payment once the caller has been cancelled.
        if (!coroutineContext.isActive) {
            phase = Phase.Editing
            return
        }

        // While Paying, cancelSend does nothing, so payment cannot be interrupted from the form.
        phase = Phase.Paying
        val outcome = try {
            payments.run(ref)
        } catch (ce: CancellationException) {
            phase = Phase.Editing
            throw ce
        }
        apply(outcome)
    }

    /** Maps a payment outcome onto the rental phases. */
    fun apply(outcome: DepositFlowResult) {
        when (outcome) {
            is DepositFlowResult.Booked -> {
                unpaidRef = null
                phase = Phase.Booked(outcome.ref)
            }
            is DepositFlowResult.Pending -> {
                unpaidRef = null
                phase = Phase.PaymentPending(outcome.ref)
            }
            // Canceled and Failed keep unpaidRef, so the next submit goes straight back to
            // payment.
            DepositFlowResult.Canceled -> phase = Phase.Editing
            is DepositFlowResult.Failed -> {
                phase = Phase.Editing
                error = outcome.message
            }
            // Unavailable and Expired drop the quote and the ref, so the next submit prices again
            // and sends a new request.
            DepositFlowResult.Unavailable -> {
                phase = Phase.Editing
                unpaidRef = null
                quote = null
                quoteKey = null
                error = strings.get(R.string.rental_checkout_err_unavailable)
            }
            DepositFlowResult.Expired -> {
                phase = Phase.Editing
                unpaidRef = null
                quote = null
                quoteKey = null
                error = strings.get(R.string.rental_checkout_err_expired)
            }
        }
    }

    /** The running request job, cancellable through [cancelSend]. */
    private var sendJob: Job? = null

    fun startSend(scope: CoroutineScope, block: suspend () -> Unit) {
        // Replaces the stored job reference with the newly launched one.
        sendJob = scope.launch { block() }
    }

    /** Cancels a running request, but never while the payment is in progress. */
    fun cancelSend() {
        if (phase != Phase.Paying) sendJob?.cancel()
    }

    /**
     * Editing is the only phase in which submit acts; Sending and Paying mark work in progress.
     */
    sealed interface Phase {
        data object Editing : Phase
        data object Sending : Phase
        data object Paying : Phase
        data class Sent(val ref: String, val respondBy: Instant?) : Phase
        data class PaymentPending(val ref: String) : Phase
        data class Booked(val ref: String) : Phase
    }

    companion object {
        /**
         * All pickup and return times are built in this zone before being turned into UTC
         * instants.
         */
        val ROME: ZoneId = ZoneId.of("Europe/Rome")
        private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT
    }
}
