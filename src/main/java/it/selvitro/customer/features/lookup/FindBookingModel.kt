/*
 * Holds the inputs and result of a booking lookup form as Compose snapshot state, so a UI reading
 * them recomposes when they change. The ref and contact setters store the text and drop a
 * not-found result when the text really changes. search checks the trimmed input, calls the
 * BookingLookup api, and maps the result or the ApiError kind to a single State. findAnother and
 * tryAgain put the form back to Idle.
 */
package it.selvitro.customer.features.lookup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.BookingLookup
import it.selvitro.customer.api.BookingPreview
import it.selvitro.customer.app.Strings
import java.util.concurrent.CancellationException

internal class FindBookingModel(
    private val api: BookingLookup,
) {
    sealed interface State {
        data object Idle : State
        data object Invalid : State
        data object Searching : State
        data class NotFound(val ref: String, val contact: String) : State
        data class Blocked(val retryAfter: Int) : State
        data object Offline : State
        data object Failed : State
        data class Found(val preview: BookingPreview) : State
    }

    var state: State by mutableStateOf(State.Idle)
        private set

    private var refText by mutableStateOf("")
    private var contactText by mutableStateOf("")

    var ref: String
        get() = refText
        set(value) {
            // Comparing before storing means that assigning the same text again keeps a NotFound
            // result.
            val changed = value != refText
            refText = value
            leaveNotFound(changed)
        }

    var contact: String
        get() = contactText
        set(value) {
            val changed = value != contactText
            contactText = value
            leaveNotFound(changed)
        }

    /**
     * True only for a phone-like contact with no country prefix: "333 1234567" gives true, while
     * "+39 333…" or "0039…" give false, and text with '@' or with no digits gives false, so emails
     * pass.
     */
    val needsInternationalPrefix: Boolean
        get() {
            val trimmed = contact.trim()
            if (trimmed.isEmpty() || '@' in trimmed || trimmed.none(Char::isDigit)) return false
            return !trimmed.startsWith("+") && !trimmed.startsWith("00")
        }

    val normalizedRef: String
        get() = ref.trim().uppercase()

    /**
     * Uses the generic support message when the trimmed ref is blank.
     */
    fun whatsAppText(s: Strings): String =
        normalizedRef.takeIf(String::isNotEmpty)
            ?.let { s.get(R.string.find_whatsapp_prefill, it) }
            ?: s.get(R.string.support_whatsapp_prefill)

    suspend fun search() {
        val ref = normalizedRef
        val contact = contact.trim()
        // Invalid input never reaches the api, and a phone number without its prefix counts as
        // invalid.
        if (ref.isEmpty() || contact.isEmpty() || needsInternationalPrefix) {
            state = State.Invalid
            return
        }

        state = State.Searching
        state = try {
            State.Found(api.lookup(ref = ref, contact = contact))
        } catch (failure: CancellationException) {
            state = State.Idle
            throw failure
        } catch (failure: ApiError) {
            when (failure) {
                // A bad request is shown as not found and carries the trimmed, uppercased values
                // that were sent.
                ApiError.NotFound, is ApiError.BadRequest -> State.NotFound(ref, contact)
                is ApiError.RateLimited -> State.Blocked(failure.retryAfter)
                ApiError.Offline -> State.Offline
                else -> State.Failed
            }
        } catch (_: Exception) {
            State.Failed
        }
    }

    fun findAnother() {
        // Only the reference is cleared, so the contact stays filled in for the next lookup.
        refText = ""
        state = State.Idle
    }

    fun tryAgain() {
        state = State.Idle
    }

    // Editing a field after a lookup found nothing drops the not-found result.
    private fun leaveNotFound(changed: Boolean) {
        // Typing does not reset other states such as Found or Blocked.
        if (changed && state is State.NotFound) {
            state = State.Idle
        }
    }
}
