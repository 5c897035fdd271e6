/*
 * Drives email-code and Google sign-in as a state machine whose email, step, busy and error values
 * live in Compose mutable state, so composition that reads them recomposes when they change.
 * continueWithEmail validates the address and sends a code, then moves to Step.Code. resendCode
 * and verify act only while in Step.Code, and they use the address stored in that step rather than
 * the editable email field. Both verify and signInWithGoogle call willAdoptSession before
 * SessionStore.adopt, and only then set Step.SignedIn. CancellationException is always rethrown so
 * coroutine cancellation propagates, while other failures become an AuthError.
 */
package it.selvitro.customer.features.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import it.selvitro.customer.auth.AuthError
import it.selvitro.customer.auth.EmailAuthenticating
import it.selvitro.customer.auth.GoTrueSession
import it.selvitro.customer.auth.SessionStore
import java.util.concurrent.CancellationException

/**
 * The sign-in UI's coordinator, as a plain (non-`@Composable`) state machine.
 * It owns the small slice of state the flow needs (the email being entered,
 * the current [step], a busy flag, the surfaced [AuthError]) and the
 * transitions, and talks to the backend only through [EmailAuthenticating] /
 * [SessionStore].
 */
class SignInFlow(
    private val auth: EmailAuthenticating,
    private val session: SessionStore,
    // Native Google sign-in: a suspend () -> session, or null when no launcher
    // is available.
    private val google: (suspend () -> GoTrueSession)?,
    /**
     * The device UI locale. A getter, so the current locale is read each time a
     * code email is sent.
     */
    private val locale: () -> String,
) {
    /**
     * Backing state for email; the UI writes it freely, and it is only checked and normalized when
     * continueWithEmail runs.
     */
    private val _email = mutableStateOf("")
    var email: String
        get() = _email.value
        set(value) {
            _email.value = value
        }

    private val _step = mutableStateOf<Step>(Step.Email)
    var step: Step
        get() = _step.value
        /**
         * Only the flow's own transitions change the step; callers can observe it but cannot jump
         * between states.
         */
        private set(value) {
            _step.value = value
        }

    private val _busy = mutableStateOf(false)
    var busy: Boolean
        get() = _busy.value
        private set(value) {
            _busy.value = value
        }

    private val _error = mutableStateOf<AuthError?>(null)
    var error: AuthError?
        get() = _error.value
        private set(value) {
            _error.value = value
        }

    /**
     * Invoked once a sign-in has produced a session, right before it is adopted
     * into the [SessionStore].
     *
     * A var, not a ctor param, so it can be assigned after [SignInFlow] is
     * constructed.
     */
    var willAdoptSession: (() -> Unit)? = null

    /** Validate the email locally, then ask the backend to mail a code. */
    suspend fun continueWithEmail() {
        val addr = normalized(email) ?: run {
            error = AuthError.InvalidEmail
            return
        }
        busy = true
        try {
            // Send with the device locale so the code email uses that language.
            auth.sendEmailCode(addr, locale())
            // The error is cleared and the step advanced only after the send succeeds, so a failed
            // send keeps the user on Step.Email with the error shown.
            error = null
            step = Step.Code(addr)
        } catch (e: CancellationException) {
            throw e
        } catch (e: AuthError) {
            error = e
        } catch (e: Exception) {
            // Any failure that is not an AuthError is reported as a generic server error with code
            // -1.
            error = AuthError.Server(-1)
        } finally {
            busy = false
        }
    }

    /** Re-dispatch a fresh code to the email under verification. */
    suspend fun resendCode() {
        // Outside Step.Code there is no address to resend to, so the call does nothing; unlike
        // continueWithEmail it never touches busy.
        val addr = (step as? Step.Code)?.email ?: return
        try {
            auth.sendEmailCode(addr, locale())
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: AuthError) {
            error = e
        } catch (e: Exception) {
            error = AuthError.Server(-1)
        }
    }

    /**
     * Verify [code] for the email under verification. On success the session is
     * handed to the [SessionStore] and the flow moves to [Step.SignedIn].
     * Returns the [AuthError] so the UI can react (e.g. clear the keypad on a
     * wrong code), or `null` on success.
     */
    suspend fun verify(code: String): AuthError? {
        // verify never sets error itself; the caller gets the AuthError back and decides how to
        // show it. Called outside Step.Code, it reports an invalid or expired code.
        val addr = (step as? Step.Code)?.email ?: return AuthError.InvalidOrExpiredCode
        try {
            val s = auth.verifyEmailCode(addr, code)
            // Signal the switch before adopting the new session.
            willAdoptSession?.invoke()
            session.adopt(s)
            step = Step.SignedIn
            return null
        } catch (e: CancellationException) {
            throw e
        } catch (e: AuthError) {
            return e
        } catch (e: Exception) {
            return AuthError.Server(-1)
        }
    }

    /**
     * Native Google sign-in tap: run the injected [google] launcher and, on a
     * session, adopt it and move to [Step.SignedIn]. With no launcher wired this
     * resolves to [AuthError.ProviderUnavailable] rather than doing anything. A
     * user-cancelled sign-in surfaces no error.
     *
     * A throw from the launcher must not strand the pad: [busy] resets and a
     * broken launcher surfaces [AuthError.ProviderUnavailable]. A
     * [CancellationException] is rethrown untouched.
     */
    suspend fun signInWithGoogle() {
        val launch = google
        // With no launcher, busy is never set and the user sees ProviderUnavailable straight away.
        if (launch == null) {
            error = AuthError.ProviderUnavailable
            return
        }
        busy = true
        try {
            val s = launch()
            // Signal the switch before adopting the new session.
            willAdoptSession?.invoke()
            session.adopt(s)
            error = null
            step = Step.SignedIn
        } catch (e: CancellationException) {
            throw e
        } catch (e: it.selvitro.customer.auth.AuthError.Cancelled) {
            error = null // cancelled: silent
        } catch (e: AuthError) {
            error = e
        } catch (e: Exception) {
            // Unlike the email paths, unexpected launcher failures map to ProviderUnavailable
            // rather than to a server error.
            error = AuthError.ProviderUnavailable
        } finally {
            busy = false
        }
    }

    /** Back out to entering a different email (clears the stale code + error). */
    fun useDifferentEmail() {
        // Going back to Step.Email drops the address held in Step.Code, but the email field keeps
        // its text for editing.
        step = Step.Email
        error = null
    }

    // Note: the Code step never stores the code itself; only [verify] receives it.
    sealed interface Step {
        data object Email : Step

        /**
         * Holds the normalized address the code was sent to, which resendCode and verify both
         * read.
         */
        data class Code(val email: String) : Step

        data object SignedIn : Step
    }

    companion object {
        /**
         * Requires exactly one @, no whitespace, a dot after the @, and a final label of at least
         * two characters.
         */
        private val EMAIL = Regex("""^[^\s@]+@[^\s@]+\.[^\s@]{2,}$""")

        /**
         * Lowercased-and-trimmed address if it is a plausible single email, else
         * `null`, so the client rejects obvious typos before a round-trip.
         */
        fun normalized(raw: String): String? {
            val candidate = raw.trim().lowercase()
            return if (EMAIL.matches(candidate)) candidate else null
        }
    }
}
