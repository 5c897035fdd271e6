/*
 * Tracks entry of an emailed verification code: sanitised digits, a phase, and resend and lock
 * timers. Time-dependent methods take the current Instant from the caller rather than reading a
 * clock. phase, needsNewCode and the digits are Compose state, so composables reading them
 * recompose. unlockIfExpired, called at or after a lock's end, returns to Editing and clears the
 * failure history.
 */
package it.selvitro.customer.features.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant

class EmailCodeModel(length: Int = 8) {
    companion object {
        const val LOCK_SEC = 60L
        const val MAX_FAILURES = 5
        const val FAILURE_WINDOW_SEC = 60L
        const val RESEND_SEC = 60L
    }

    sealed interface Phase {
        data object Editing : Phase
        data object Verifying : Phase
        data object Invalid : Phase
        /// Input is refused until [until].
        data class Locked(val until: Instant) : Phase
    }

    /// Clamped to 6..10 digits.
    val length: Int = length.coerceIn(6, 10)
    var phase: Phase by mutableStateOf(Phase.Editing)
        private set

    /// Set when a lock also invalidated the sent code; cleared by markSent.
    var needsNewCode by mutableStateOf(false)
        private set

    private var digits by mutableStateOf("")
    private var failures: List<Instant> = emptyList()
    private var lastSentAt: Instant? = null

    val code: String get() = digits

    val canSubmit: Boolean
        get() = phase !is Phase.Locked && !needsNewCode
            && code.length == length && phase != Phase.Verifying

    fun setCode(raw: String) {
        // Keeps only ASCII digits, then truncates; with length 8, "12 34-56 789" becomes
        // "12345678".
        val sanitised = raw.filter { it in '0'..'9' }.take(length)
        digits = sanitised
        // Typing after a wrong code clears the Invalid mark; Locked and Verifying stay as they
        // are.
        if (phase == Phase.Invalid) phase = Phase.Editing
    }

    fun beginVerifying() { phase = Phase.Verifying }
    /**
     * Leaves only Verifying, so an Invalid or Locked phase set while verifying is not overwritten.
     */
    fun endVerifying() { if (phase == Phase.Verifying) phase = Phase.Editing }

    fun markSent(at: Instant) {
        lastSentAt = at
        needsNewCode = false
    }

    fun resendSecondsLeft(at: Instant): Int {
        val sent = lastSentAt ?: return 0
        // Sent 20.5 s ago: 60000 - 20500 = 39500 ms, rounded up to 40.
        return ceilSeconds(RESEND_SEC * 1000 - (at.toEpochMilli() - sent.toEpochMilli()))
    }

    fun lockSecondsLeft(at: Instant): Int {
        val locked = phase as? Phase.Locked ?: return 0
        return ceilSeconds(locked.until.toEpochMilli() - at.toEpochMilli())
    }

    /// Counts a wrong code within the failure window; the MAX_FAILURES-th one locks input for LOCK_SEC.
    fun recordFailure(at: Instant) {
        val window = FAILURE_WINDOW_SEC * 1000
        // Failures 60 s old or older drop out before the new one is added.
        failures = failures.filter { at.toEpochMilli() - it.toEpochMilli() < window } + at
        phase = if (failures.size >= MAX_FAILURES) {
            Phase.Locked(at.plusSeconds(LOCK_SEC))
        } else {
            Phase.Invalid
        }
    }

    /// Locks for [seconds] from [at]; optionally requires a new code before submitting again.
    fun lock(seconds: Int, at: Instant, needsNewCode: Boolean = false) {
        phase = Phase.Locked(at.plusSeconds(seconds.toLong()))
        // The flag is only raised here; markSent lowers it.
        if (needsNewCode) this.needsNewCode = true
    }

    fun isLocked(at: Instant): Boolean =
        (phase as? Phase.Locked)?.let { at.isBefore(it.until) } ?: false
    fun unlockIfExpired(at: Instant) {
        val locked = phase as? Phase.Locked ?: return
        if (!at.isBefore(locked.until)) {
            phase = Phase.Editing
            failures = emptyList()
        }
    }

    private fun ceilSeconds(millis: Long): Int =
        if (millis <= 0) 0 else ((millis + 999) / 1000).toInt()
}
