/*
 * Drives an add-booking screen in which the user types a reference and a contact, and each outcome
 * is exposed as Compose state so the screen recomposes. check() asks the server for a preview
 * without claiming, and confirm() repeats the same request as a real claim. check() records the
 * normalized reference/contact pair, which confirm(), checkedContact, sendEmailCode() and
 * confirmEmailCode() all reuse, and fieldsEdited() drops it. The expected order is check(), then
 * optionally sendEmailCode() and confirmEmailCode(), then confirm(). Every call maps failures to a
 * State or a returned ApiError, and it rethrows cancellation.
 */
package it.selvitro.customer.features.lookup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.AccountApiContract
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.BookingPreview
import it.selvitro.customer.api.ClaimByReference
import it.selvitro.customer.api.TripSummary
import java.util.concurrent.CancellationException

/**
 * State machine for the in-app Add Booking flow.
 *
 * `check()` runs the non-consuming `claimByReference` preview (`claim = false`); `confirm()` re-runs
 * the same call with `claim = true`. Verification is only requested when `confirm()` gets a
 * `forbidden/contact_not_verified` back. The flow screen observes [state].
 */
class AddBookingModel(private val api: AccountApiContract) {

    /** The two verifiable contacts. */
    sealed interface Verification {
        /**
         * Both variants carry the destination to verify, so callers can read it without matching
         * on the variant.
         */
        val target: String

        /** E-mail verification; [target] is the server-supplied target or the typed contact. */
        data class Email(override val target: String) : Verification

        /** Phone verification; [target] is the server-supplied target or the typed contact. */
        data class Phone(override val target: String) : Verification
    }

    /**
     * Exactly one state is current at a time; fieldsEdited() matches every variant, so a new state
     * must be handled there as well.
     */
    sealed interface State {
        /**
         * This is the start state. It is also reached after blank input, after a cancelled check,
         * and after an edit resets the flow.
         */
        data object Idle : State

        /** A claim request is in flight. */
        data object Checking : State

        /**
         * The non-consuming preview fetched. [preview] is the booking's snapshot shown read-only.
         * [needs] non-null ⇒ the contact must be verified first; null ⇒ claimable as is.
         */
        data class Preview(val preview: BookingPreview, val needs: Verification?) : State

        /** Not found or bad request. Inputs are kept so the user can retry. */
        data class NotFound(val ref: String, val contact: String) : State

        /** 409 already_linked — the booking is linked elsewhere. */
        data object AlreadyLinked : State

        /** `already_yours` — no-op. */
        data object AlreadyYours : State

        /** The booking was claimed; carries the [trip] from the response. */
        data class Claimed(val trip: TripSummary?) : State

        /** Any other failure from a claim call (network, 5xx, …). */
        data class Failed(val error: ApiError) : State
    }

    /** The editable booking reference. */
    var ref by mutableStateOf("")

    /** The editable contact (e-mail or phone). */
    var contact by mutableStateOf("")

    /** The current screen state; the flow screen renders from it. */
    var state: State by mutableStateOf(State.Idle)
        /**
         * Only the model's own methods move the flow, so the screen cannot skip a step.
         */
        private set

    /** OTP validity window in minutes, updated by [sendEmailCode]. */
    var codeMinutes by mutableStateOf(10)
        /**
         * Stays at 10 until a sendEmailCode() call succeeds.
         */
        private set

    // The uppercased-ref + trimmed-contact pair last accepted by the server. confirm() reuses it so the
    // contact the user certifies is identical to the checked one. Cleared by fieldsEdited().
    private var checked: Pair<String, String>? = null

    /** Lets the OTP screen resend to the exact contact that was checked. */
    val checkedContact: String? get() = checked?.second

    /**
     * Non-consuming preview (`claim = false`).
     *   - `CLAIMABLE`            → .Preview(needs=null)
     *   - `NEEDS_VERIFICATION`   → .Preview(needs=.Email|.Phone(target))
     *   - `ALREADY_YOURS`        → .AlreadyYours
     *   - `CLAIMED`              → .Claimed(trip)
     *   - not found / bad request → .NotFound
     *   - 409 already_linked     → .AlreadyLinked
     *   - other errors           → .Failed
     * The trimmed-uppercased ref + trimmed contact are retained for [confirm].
     */
    suspend fun check() {
        // For example, " ab12c " becomes "AB12C"; the contact is trimmed but keeps its case.
        val cleanRef = ref.trim().uppercase()
        val cleanContact = contact.trim()
        // Blank input returns to Idle without a network call and leaves any earlier checked pair
        // in place.
        if (cleanRef.isEmpty() || cleanContact.isEmpty()) {
            state = State.Idle
            return
        }
        // Set before the suspending call so the screen can show progress; fieldsEdited() ignores
        // edits while in this state.
        state = State.Checking
        val next: State = try {
            val pre = api.claimByReference(ref = cleanRef, contact = cleanContact, confirm = false)
            // Recorded only once the call returns, even if the result later maps to a Decoding
            // failure; a thrown error keeps the previous pair.
            checked = cleanRef to cleanContact
            when (pre.state) {
                ClaimByReference.State.CLAIMABLE -> {
                    val preview = pre.preview
                    // A Preview state needs a non-null snapshot, so a missing one is reported as a
                    // Decoding failure.
                    if (preview != null) State.Preview(preview, needs = null) else State.Failed(ApiError.Decoding)
                }
                ClaimByReference.State.NEEDS_VERIFICATION -> {
                    val preview = pre.preview
                    if (preview != null) {
                        val target = pre.target ?: cleanContact
                        State.Preview(
                            preview,
                            needs = if (pre.verify == "phone") Verification.Phone(target) else Verification.Email(target),
                        )
                    } else {
                        // needs_verification without a preview is a protocol decode failure.
                        State.Failed(ApiError.Decoding)
                    }
                }
                ClaimByReference.State.ALREADY_YOURS -> State.AlreadyYours
                ClaimByReference.State.CLAIMED -> State.Claimed(pre.trip)
            }
        } catch (e: CancellationException) {
            // Leaves Idle instead of a stuck Checking, then rethrows so coroutine cancellation
            // propagates. This catch must stay before the generic Exception catch.
            state = State.Idle
            throw e
        } catch (e: ApiError) {
            when {
                // BadRequest matches by type whatever its reason, while NotFound matches by
                // equality. The cleaned inputs are kept for the retry.
                e == ApiError.NotFound || e is ApiError.BadRequest ->
                    State.NotFound(ref = cleanRef, contact = cleanContact)
                // Only the "already_linked" conflict reason is matched; any other Conflict falls
                // through to Failed.
                e == ApiError.Conflict("already_linked") -> State.AlreadyLinked
                else -> State.Failed(e)
            }
        } catch (e: Exception) {
            // Any non-ApiError exception collapses into Failed with Server(-1), the same value
            // attempt() returns.
            State.Failed(ApiError.Server(-1))
        }
        // Assigned once after all branches, so the screen sees Checking replaced directly by the
        // outcome.
        state = next
    }

    /**
     * Claim (`claim = true`) with the same ref/contact retained by [check]. Only runs from a preview.
     *   - `CLAIMED`                → .Claimed(trip)
     *   - `ALREADY_YOURS`          → .AlreadyYours
     *   - still claimable/pending  → back to the previous preview
     *   - 403 contact_not_verified → .Preview with a verification (keeps a prior one, else e-mail)
     *   - 404                      → .NotFound
     *   - 409 already_linked       → .AlreadyLinked
     *   - other errors             → .Failed
     */
    suspend fun confirm() {
        // Does nothing unless a Preview is showing. The captured preview is used to restore the
        // screen later.
        val preview = state as? State.Preview ?: return
        // Uses the pair accepted by check(), not the live ref/contact fields.
        val (cleanRef, cleanContact) = checked ?: return
        state = State.Checking
        val next: State = try {
            val result = api.claimByReference(ref = cleanRef, contact = cleanContact, confirm = true)
            when (result.state) {
                ClaimByReference.State.CLAIMABLE,
                ClaimByReference.State.NEEDS_VERIFICATION -> preview
                ClaimByReference.State.ALREADY_YOURS -> State.AlreadyYours
                ClaimByReference.State.CLAIMED -> State.Claimed(result.trip)
            }
        } catch (e: CancellationException) {
            // On cancellation the preview is restored so the user can retry the claim.
            state = preview
            throw e
        } catch (e: ApiError) {
            when {
                // For example, Preview(needs=null) followed by a 403 becomes
                // Preview(needs=Email(cleanContact)), while an existing Phone need is kept.
                e == ApiError.Forbidden("contact_not_verified") ->
                    // Keep the preview; needs = a prior verification or .Email(the checked contact).
                    State.Preview(
                        preview = preview.preview,
                        needs = preview.needs ?: Verification.Email(cleanContact),
                    )
                // Unlike in check(), a BadRequest here is not mapped to NotFound and ends in
                // Failed.
                e == ApiError.NotFound -> State.NotFound(ref = cleanRef, contact = cleanContact)
                e == ApiError.Conflict("already_linked") -> State.AlreadyLinked
                else -> State.Failed(e)
            }
        } catch (e: Exception) {
            State.Failed(ApiError.Server(-1))
        }
        // As in check(), the outcome replaces Checking in one step.
        state = next
    }

    /**
     * Reference/contact edited: reset to Idle and clear the retained credentials. A Checking request
     * is never clobbered mid-flight, and a Claimed result is kept.
     */
    fun fieldsEdited() {
        // Idle has nothing to reset, and an in-flight Checking is left alone so its result still
        // lands. Claimed stays on screen.
        when (state) {
            is State.Idle, is State.Checking, is State.Claimed -> Unit
            is State.Preview, is State.AlreadyYours, is State.AlreadyLinked, is State.NotFound, is State.Failed -> {
                state = State.Idle
                checked = null
            }
        }
    }

    /**
     * Returns null on success or the ApiError otherwise, and never changes state.
     */
    suspend fun sendEmailCode(): ApiError? {
        // With no checked pair, this returns an error without a network call.
        val email = checkedContact ?: return ApiError.BadRequest("invalid_email")
        // A phone contact is rejected here because it has no '@'.
        if (!email.contains('@')) return ApiError.BadRequest("invalid_email")
        return attempt {
            // For example, 61 s gives (61+59)/60 = 2 minutes, and 0 s gives 0, which is raised to
            // 1.
            val sent = api.addSecondaryEmail(email)
            // Round the validity up to whole minutes, never below one.
            codeMinutes = maxOf(1, (sent.expiresInSec + 59) / 60)
        }
    }

    /** Confirm a link code, then re-run the claim via [confirm]. */
    suspend fun confirmEmailCode(code: String): ApiError? {
        // Reuses the checked contact, so the code is confirmed for the same address that check()
        // accepted.
        val email = checkedContact ?: return ApiError.BadRequest("invalid_params")
        // A failed code confirmation is returned and the claim is not retried.
        val error = attempt { api.confirmSecondaryEmail(email, code) }
        if (error != null) return error
        // The claim's outcome lands in state rather than in the return value. If state is no
        // longer a Preview, confirm() does nothing and null is still returned.
        confirm()
        return null
    }

    /**
     * Turns a block into an error or null: ApiError passes through, other exceptions become
     * Server(-1), and cancellation is rethrown.
     */
    private suspend fun attempt(block: suspend () -> Unit): ApiError? = try {
        block()
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiError) {
        e
    } catch (e: Exception) {
        ApiError.Server(-1)
    }
}
