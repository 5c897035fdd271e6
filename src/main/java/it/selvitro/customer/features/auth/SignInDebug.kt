package it.selvitro.customer.features.auth

/**
 * The debug-only prefill hooks.
 */
class SignInDebug(
    /** Pre-fill the email field. */
    val prefill: String?,
    /** Continue past the email step on open. */
    val autoContinue: Boolean,
    /** Produces the verification code to type. */
    val autoCode: (Int) -> String,
    /** Start the follow-up on open. */
    val startsFollowUp: Boolean = false,
    /** Pre-fill the add-by-code relay reference field. */
    val relayPrefill: String? = null,
)
