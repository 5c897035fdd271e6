/*
 * Runs phone verification as state that Compose can observe. send() checks the number's format on
 * the device, asks the API for an SMS code, and moves state from Entering through Sending to
 * CodeSent or an error state. confirm() must come after a successful send, because it uses the
 * number remembered in sentTo; changeNumber() clears that number. Coroutine cancellation is
 * rethrown, and any other exception becomes an ApiError value. The companion turns errors into
 * wording for the code screen and for send failures.
 */
package it.selvitro.customer.features.lookup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.customer.R
import it.selvitro.customer.api.AccountApiContract
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.auth.EmailCodeFailure

import java.util.concurrent.CancellationException

/**
 * Verification of a phone number: send the SMS code, then confirm it.
 */
class PhoneVerifyModel(private val api: AccountApiContract) {
    /** The phone number as typed by the traveler. */
    var phone by mutableStateOf("")

    var state by mutableStateOf<State>(State.Entering)
        private set

    /** Code lifetime in minutes. */
    var codeMinutes by mutableStateOf(10); private set

    /** The number the code was sent to: used for the confirmation. */
    private var sentTo: String? = null

    sealed interface State {
        data object Entering : State
        data object Sending : State
        /** The number is rejected: missing +/00 prefix, too few digits, or refused by the server. */
        data object InvalidPhone : State
        /** Phone verification is unavailable on the server. */
        data object Unavailable : State
        data class Failed(val error: ApiError) : State
        data class CodeSent(val target: String) : State
        data class Verified(val profile: TravelerProfile, val claimable: List<TripSummary>) : State
    }

    /** Start: the device validates only the format. */
    suspend fun send() {
        // The trimmed text is both checked and sent, so sentTo holds the same trimmed form that
        // the API received.
        val raw = phone.trim()
        if (!raw.startsWith("+") && !raw.startsWith("00")) { state = State.InvalidPhone; return }
        // Digits are counted anywhere, including the 00 prefix. "+39 12 34" has six digits and is
        // rejected, while "0039123456" has ten and passes.
        if (raw.count { it.isDigit() } < 8) { state = State.InvalidPhone; return }
        // Sending is set before the suspending call so the UI can show progress; the value of the
        // try expression then replaces it.
        state = State.Sending
        state = try {
            val sent = api.startPhoneVerification(raw)
            // The number is recorded only after the server accepts it, so confirm() never targets
            // a number whose send failed.
            sentTo = raw
            // Seconds are rounded up to whole minutes, with at least one: 600 s gives 10, 61 s
            // gives 2, and 0 s gives 1.
            codeMinutes = maxOf(1, (sent.expiresInSec + 59) / 60)
            State.CodeSent(sent.target)
        } catch (e: CancellationException) {
            // coroutine cancellation does not produce a 'Failed' state:
            // we rethrow it so as not to violate cooperative cancellation.
            state = State.Entering
            // Throwing skips the outer assignment, so state stays Entering rather than Sending.
            throw e
        } catch (e: ApiError) {
            // Two server errors are matched by equality on their code string and get their own
            // states; any other ApiError is kept in Failed.
            when (e) {
                ApiError.Unavailable("phone_verification_unavailable") -> State.Unavailable
                ApiError.BadRequest("invalid_phone") -> State.InvalidPhone
                else -> State.Failed(e)
            }
        }
        // Any OTHER non-cancellation exception does NOT remain stuck in 'Sending':
        // it converts into a user error ('Failed').
        catch (e: Exception) {
            State.Failed(ApiError.Server(-1))
        }
    }

    /** Confirm the code. Returns the error, if any, or null on success. */
    suspend fun confirm(code: String): ApiError? {
        // If no send has succeeded there is no target, and the result is invalid_params, which
        // codeFailure words as Invalid.
        val to = sentTo ?: return ApiError.BadRequest("invalid_params")
        return try {
            val verified = api.confirmPhone(to, code)
            // Only success changes state. On an error, state stays CodeSent and the error is
            // returned for the caller to show.
            state = State.Verified(verified.profile, verified.claimable)
            null
        } catch (e: CancellationException) {
            // coroutine cancellation does not produce a user error;
            // we rethrow it so as not to violate cooperative cancellation.
            throw e
        } catch (e: ApiError) {
            e
        }
        // A non-cancellation exception does not leave the user without a verdict:
        // it converts into a generic server error.
        catch (e: Exception) {
            ApiError.Server(-1)
        }
    }

    /** Change number: back to the entry screen, keeping the number typed. */
    fun changeNumber() {
        // phone is left as it is, so the entry field still shows the earlier number.
        sentTo = null
        state = State.Entering
    }

    companion object {
        const val CODE_LENGTH = 6

        /** Code error → code failure wording. */
        fun codeFailure(e: ApiError, s: Strings): EmailCodeFailure = when {
            // A wrong code, an expired code and a confirm without a sent code all read as one
            // invalid-code failure.
            e is ApiError.BadRequest && e.code in setOf("invalid_code", "code_expired", "invalid_params") ->
                EmailCodeFailure.Invalid
            e is ApiError.RateLimited -> EmailCodeFailure.LockedNeedsNewCode(e.retryAfter)
            e == ApiError.Offline -> EmailCodeFailure.Offline
            e == ApiError.Conflict("phone_in_use") ->
                EmailCodeFailure.Message(s.get(R.string.phone_in_use))
            else -> EmailCodeFailure.Message(s.get(R.string.auth_error_generic))
        }

        /**
         * Offline and rate-limited errors get their own wording; every other error, including
         * Server(-1), gets the generic text.
         */
        fun sendErrorMessage(e: ApiError, s: Strings): String = s.get(
            if (e == ApiError.Offline) R.string.system_offline_title
            else if (e is ApiError.RateLimited) R.string.auth_error_rate_limited
            else R.string.auth_error_generic,
        )
    }
}
