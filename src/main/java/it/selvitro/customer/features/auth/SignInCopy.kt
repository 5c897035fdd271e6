/*
 * Turns auth errors and code-step numbers into display strings read from resources through
 * Strings. It picks the "an" variants when the English article check holds, and lets s.count
 * choose between the single and plural resources.
 */
package it.selvitro.customer.features.auth

import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.auth.AuthError
import java.util.Locale

/**
 * Copy for the code step, built from string resources through [Strings].
 */
object SignInCopy {

    /**
     * Server failures and session expiry share one generic line, while the offline case reuses the
     * system offline title.
     */
    fun errorLine(e: AuthError, s: Strings): String? = when (e) {
        AuthError.InvalidEmail -> s.get(R.string.auth_error_invalid_email)
        AuthError.ProviderUnavailable -> s.get(R.string.auth_error_provider)
        is AuthError.RateLimited -> s.get(R.string.auth_error_rate_limited)
        AuthError.Offline -> s.get(R.string.system_offline_title)
        is AuthError.Server, AuthError.SessionExpired -> s.get(R.string.auth_error_generic)
        // No error line for these.
        AuthError.Cancelled,
        AuthError.InvalidOrExpiredCode -> null
    }

    /**
     * Picks the "an" resource when takesAn holds, so a length of 8 in English uses it and 6 does
     * not. Both variants receive len as the format argument.
     */
    fun codeHint(len: Int, s: Strings): String =
        s.get(if (takesAn(len, s.language)) R.string.auth_code_hint_an else R.string.auth_code_hint, len)

    fun codeSentTo(len: Int, email: String, s: Strings): String =
        s.get(
            if (takesAn(len, s.language)) R.string.auth_code_sent_to_an else R.string.auth_code_sent_to,
            len, email,
        )

    /**
     * Passes the minute count to s.count, which chooses between the "_one" resource and the
     * general resource.
     */
    fun validFor(min: Int, s: Strings): String =
        s.count(min, R.string.auth_code_valid_one, R.string.auth_code_valid)

    fun expireNote(min: Int, s: Strings): String =
        s.count(min, R.string.auth_code_expire_note_one, R.string.auth_code_expire_note)

    fun resendIn(seconds: Int, s: Strings): String = s.get(R.string.auth_code_resend_in, clock(seconds))

    /**
     * Formats seconds as minutes and zero-padded seconds under a fixed locale, so 75 becomes 1:15
     * and 5 becomes 0:05.
     */
    fun clock(seconds: Int): String = "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)

    /** English "an" before numbers whose reading opens with a vowel sound (8, 11, 18, 80–89). */
    fun takesAn(n: Int, language: String): Boolean =
        language == "en" && (n == 8 || n == 11 || n == 18 || n in 80..89)
}
