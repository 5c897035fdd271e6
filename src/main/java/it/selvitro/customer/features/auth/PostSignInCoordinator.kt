/*
 * Runs everything that follows a verified sign-in: it refreshes the profile, resumes a deferred
 * claim-by-reference, makes Apple private-relay accounts add a verified secondary email, and
 * offers claimable trips. PostSignInCoordinator exposes Compose state, chiefly step, which start
 * sets first. The verify callbacks (submitEmail, confirmEmail, phoneVerified) feed results back
 * in, and each path ends in a ClaimList or Done step. finish then reloads trips and routes the
 * app. Companion helpers choose which contact to display and map ApiError values to UI strings and
 * EmailCodeFailure results.
 */
package it.selvitro.customer.features.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.R
import it.selvitro.customer.api.AccountApiContract
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.ClaimByReference
import it.selvitro.customer.api.ClaimablePayload
import it.selvitro.customer.api.CodeSent
import it.selvitro.customer.api.CompleteProfileInput
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.api.TripsPayload
import it.selvitro.customer.app.AccountState
import it.selvitro.customer.app.AppRouter
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.Tab
import java.util.concurrent.CancellationException

/**
 * The coordinator that owns all post-verification logic. Every verify step
 * (phone, email code, Apple relay email) lands in the same state machine,
 * which is also what makes it testable without driving UI.
 */
class PostSignInCoordinator(
    private val api: AccountApiContract,
    private val account: AccountState,
    val context: SignInContext,
    private val locale: String,
    private val reloadTrips: suspend () -> TripsPayload,
) {
    /**
     * Stays Working until start, showClaimList or a verify callback assigns a concrete step.
     */
    var step: Step by mutableStateOf(Step.Working)
        private set

    /** The contact the claimable bookings were booked with. */
    var bookedWith: String? by mutableStateOf(null)
        private set

    /** Minutes until the last sent code expires. */
    var codeMinutes: Int by mutableStateOf(10)
        private set

    /** The Apple private-relay address, set when the relay step is shown. */
    var relayEmail: String? by mutableStateOf(null)
        private set

    /** Failure of the last code send; cleared when a send succeeds. */
    var codeSendError: ApiError? by mutableStateOf(null)
        private set

    /**
     * started makes start run once; skipped is set only by skip and is read by finish to pick the
     * Explore tab over Trips.
     */
    private var started = false
    private var skipped = false

    /** Pending claim-by-reference context the flow resumes into once identity
     *  exists. */
    private var pendingClaim: Pair<String, String>? = (context as? SignInContext.LookupClaim)
        ?.let { it.ref to it.contact }

    /**
     * A first name that is blank after trimming yields null. For example, "  " trims to "" and
     * becomes null.
     */
    val welcomeName: String? get() = account.profile?.firstName?.trim()?.ifEmpty { null }

    val accountApi: AccountApiContract get() = api

    /** Only the Apple-relay flow has an email step to go back to. */
    val canChangeEmail: Boolean get() = relayEmail != null

    /**
     * Called once the session is established. A second call is a no-op.
     */
    suspend fun start() {
        if (started) return
        started = true

        // A failed profile completion is tolerated. The existing account.profile is kept, and the
        // private-relay check below is skipped because profile is null.
        val profile = try {
            api.completeProfile(CompleteProfileInput(locale = locale))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below never swallows coroutine
            // cancellation; the same pattern recurs throughout.
            throw e
        } catch (e: Exception) {
            null
        }
        if (profile != null) account.profile = profile

        // An expired session has no claim to make; it resumes to the last
        // screen immediately.
        if (context is SignInContext.SessionExpired) {
            step = Step.Done(claimedRef = null)
            return
        }

        // A deferred claim-by-reference resumes before anything else.
        pendingClaim?.let {
            // The deferred claim takes priority, even over the private-relay requirement.
            claimPending(it.first, it.second)
            return
        }

        // An Apple private-relay account without a verified secondary email
        // has to add one first.
        if (profile != null && profile.isPrivateRelay && profile.secondaryEmails.none { it.verified }) {
            val email = profile.email.orEmpty()
            // Recording relayEmail is what enables canChangeEmail and lets backFromCode return to
            // this step instead of skipping.
            relayEmail = email
            step = Step.PrivateRelay(email)
            return
        }

        loadClaimable()
    }

    /** Shows an already-loaded claimable payload. */
    fun showClaimList(payload: ClaimablePayload) {
        // Marking started means a later start call returns at once instead of replacing this list.
        started = true
        bookedWith = bookedWith(payload.contacts.emails, payload.contacts.phone)
        step = if (payload.trips.isEmpty()) Step.Done(claimedRef = null) else Step.ClaimList(payload.trips)
    }

    /** Adds a secondary email for the Apple-relay flow and moves to its code step. */
    suspend fun submitEmail(raw: String): ApiError? {
        // Input that fails normalization returns BadRequest("invalid_email") without any network
        // call; relayErrorMessage maps it to the invalid-email string.
        val email = SignInFlow.normalized(raw) ?: return ApiError.BadRequest("invalid_email")
        return attempt {
            val sent = api.addSecondaryEmail(email)
            // A successful send clears any earlier send failure and records the new expiry.
            codeMinutes = minutes(sent)
            codeSendError = null
            step = Step.VerifyEmail(email)
        }
    }

    /** Confirms the secondary email, then resumes a pending claim or shows the
     *  claimable trips. */
    suspend fun confirmEmail(email: String, code: String): ApiError? = attempt {
        // A failed confirm leaves step unchanged and returns the error through attempt. On
        // success, the confirmed address becomes bookedWith only when no claim is pending.
        val verified = api.confirmSecondaryEmail(email, code)
        val pending = pendingClaim
        if (pending == null) {
            bookedWith = email
            step = if (verified.claimable.isEmpty()) Step.Done(claimedRef = null)
            else Step.ClaimList(verified.claimable)
        } else {
            claimPending(pending.first, pending.second)
        }
    }

    suspend fun phoneVerified(profile: TravelerProfile, claimable: List<TripSummary>) {
        // The profile is stored before the pending check, so a claim resumed after VerifyPhone
        // runs with the new identity in place.
        account.profile = profile
        val pending = pendingClaim
        if (pending != null) {
            claimPending(pending.first, pending.second)
            return
        }
        bookedWith = profile.phone
        step = if (claimable.isEmpty()) Step.Done(claimedRef = null) else Step.ClaimList(claimable)
    }

    fun skip() {
        skipped = true
        step = Step.Done(claimedRef = null)
    }

    /**
     * Back out of the secondary-email code step: the relay flow returns to its
     * relay step with the address, every other arm skips.
     */
    fun backFromCode() {
        val email = relayEmail
        // With no relay address, backing out of the code step ends the flow as a skip.
        if (email != null) step = Step.PrivateRelay(email) else skip()
    }

    suspend fun claim(refs: List<String>): ApiError? = attempt {
        api.claim(refs)
        // On failure, step is left unchanged, so the claim list stays on screen while the error
        // goes back to the caller.
        step = Step.Done(claimedRef = null)
    }

    suspend fun finish(router: AppRouter) {
        // Trips are replaced only by a real response; a failed reload keeps
        // what the session already had.
        try {
            account.trips = reloadTrips()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // keep the trips already loaded
        }

        if (context is SignInContext.SessionExpired) {
            // With no last route recorded, the router is left where it is.
            router.lastRoute?.let { router.open(it) }
        } else {
            router.tab = if (skipped) Tab.EXPLORE else Tab.TRIPS
        }
    }

    // Internals

    private suspend fun claimPending(ref: String, contact: String) {
        try {
            // pendingClaim is cleared only after a response arrives. The contact_not_verified
            // branch below keeps it, so confirmEmail or phoneVerified can resume the claim.
            val result = api.claimByReference(ref, contact, true)
            pendingClaim = null
            // CLAIMED and ALREADY_YOURS both count as success and put ref in Done; any other state
            // finishes with null.
            val claimed = result.state == ClaimByReference.State.CLAIMED ||
                result.state == ClaimByReference.State.ALREADY_YOURS
            step = Step.Done(claimedRef = if (claimed) ref else null)
        } catch (e: CancellationException) {
            throw e
        } catch (error: ApiError.Forbidden) {
            if (error.code == "contact_not_verified") {
                // An unverified contact is routed into its verification.
                val email = contact.takeIf { it.contains("@") }?.let { SignInFlow.normalized(it) }
                if (email != null) {
                    try {
                        // A failed send still moves to VerifyEmail. The failure is kept in
                        // codeSendError for the screen, and a non-ApiError is stored as
                        // Server(-1).
                        val sent = api.addSecondaryEmail(email)
                        codeMinutes = minutes(sent)
                        codeSendError = null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: ApiError) {
                        codeSendError = e
                    } catch (e: Exception) {
                        codeSendError = ApiError.Server(-1)
                    }
                    bookedWith = email
                    step = Step.VerifyEmail(email)
                } else {
                    // A phone contact goes into phone verification and resumes
                    // the claim once identity exists.
                    step = Step.VerifyPhone(contact)
                }
            } else {
                // nothing to attach the booking to
                pendingClaim = null
                step = Step.Done(claimedRef = null)
            }
        } catch (e: Exception) {
            // Any other failure drops the pending claim and ends the flow rather than leaving the
            // user stuck.
            pendingClaim = null
            step = Step.Done(claimedRef = null)
        }
    }

    private suspend fun loadClaimable() {
        val payload = try {
            // A failed fetch is treated like an empty payload: bookedWith becomes null and the
            // step becomes Done.
            api.claimable()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        val trips = payload?.trips.orEmpty()
        bookedWith = payload?.let { bookedWith(it.contacts.emails, it.contacts.phone) }
        step = if (trips.isEmpty()) Step.Done(claimedRef = null) else Step.ClaimList(trips)
    }

    /** Runs [block] and returns the [ApiError] it failed with, or null on success. */
    private suspend fun attempt(block: suspend () -> Unit): ApiError? =
        try {
            // ApiError instances are returned unchanged, any other exception collapses to
            // Server(-1), and null means success.
            block()
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            e
        } catch (e: Exception) {
            ApiError.Server(-1)
        }

    /**
     * Working is only the initial state. Every path through the coordinator ends in Done, whose
     * claimedRef is set only by claimPending.
     */
    sealed interface Step {
        data object Working : Step
        data class PrivateRelay(val relayEmail: String) : Step
        data class VerifyEmail(val email: String) : Step
        data class VerifyPhone(val phone: String) : Step
        data class ClaimList(val trips: List<TripSummary>) : Step
        /** [claimedRef] is the reference claimed on the way, if any. */
        data class Done(val claimedRef: String?) : Step
    }

    companion object {
        /** The secondary-email code length, for the entry's slots. */
        const val SECONDARY_CODE_LENGTH = 6

        /**
         * Rounds seconds up to whole minutes with a floor of one: 600 gives 10, 61 gives 2, and 0
         * gives (0 + 59) / 60 = 0, raised to 1.
         */
        private fun minutes(sent: CodeSent): Int =
            maxOf(1, (sent.expiresInSec + 59) / 60)

        /**
         * Prefers an email that is not an Apple private-relay address, then any
         * email, then the phone.
         */
        fun bookedWith(emails: List<String>, phone: String?): String? {
            val concrete = emails.firstOrNull { !it.lowercase().endsWith(RELAY_SUFFIX) }
            return concrete ?: emails.firstOrNull() ?: phone
        }

        private const val RELAY_SUFFIX = "@privaterelay.appleid.com"

        /** The inline error for the Apple-relay email step. */
        fun relayErrorMessage(e: ApiError, s: Strings): String = s.get(
            when {
                // Cases are tried from top to bottom; anything unmatched, including other codes of
                // the same error kind, gets the generic message.
                e == ApiError.BadRequest("invalid_email") -> R.string.auth_error_invalid_email
                e == ApiError.Conflict("email_in_use") -> R.string.auth_error_email_in_use
                e == ApiError.Conflict("already_primary") -> R.string.auth_error_already_primary
                e is ApiError.RateLimited -> R.string.auth_error_rate_limited
                e == ApiError.Offline -> R.string.system_offline_title
                else -> R.string.auth_error_generic
            },
        )

        /** Maps a failed secondary-email code send. */
        fun sendFailure(e: ApiError, s: Strings): EmailCodeFailure =
            if (e == ApiError.Offline) EmailCodeFailure.Offline
            else EmailCodeFailure.Message(relayErrorMessage(e, s))

        /** Maps a failed secondary-email confirm. */
        fun codeFailure(e: ApiError, s: Strings): EmailCodeFailure = when (e) {
            is ApiError.BadRequest -> when (e.code) {
                "invalid_code", "code_expired", "invalid_params" -> EmailCodeFailure.Invalid
                else -> EmailCodeFailure.Message(s.get(R.string.auth_error_generic))
            }
            is ApiError.RateLimited -> EmailCodeFailure.LockedNeedsNewCode(e.retryAfter)
            // Offline gets its own failure instead of a message. BadRequest with a wrong, expired
            // or bad-parameter code becomes Invalid, and RateLimited passes retryAfter into
            // LockedNeedsNewCode.
            ApiError.Offline -> EmailCodeFailure.Offline
            ApiError.Conflict("email_in_use") ->
                EmailCodeFailure.Message(s.get(R.string.auth_error_email_in_use))
            else -> EmailCodeFailure.Message(s.get(R.string.auth_error_generic))
        }
    }
}
