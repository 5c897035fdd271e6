package it.selvitro.customer.features.auth

/**
 * What the customer was DOING when we asked them to sign in. The wording changes with this — a cold start says
 * "sign in", a staged "book" says "to confirm it". The sentence above the email field has to tell the truth about
 * why the gate exists.
 *
 * [SessionExpired] is an entry sharing the existing `request-code` → `verify` path and existing copy, not a new
 * screen. Only the entry and its wording differ.
 */
sealed interface SignInContext {
    /** Whether to watch the post-sign-in recovery screen for "we found your booking". Only [Sheet] and
     *  [LookupClaim] do — a cold [Welcome] has no backlog, and [SessionExpired] re-authenticates an account the
     *  customer already used. */
    val looksForBookingsAfterVerify: Boolean
        get() = this is Sheet || this is LookupClaim

    /** We asked because they want one, not because anything is blocked. */
    data object Welcome : SignInContext

    /** The sheet guarding a specific action — "to confirm it". */
    data object Sheet : SignInContext

    /** Lookup identified a claimable booking that has not been proven to belong to them. */
    data class LookupClaim(
        val ref: String,
        val contact: String,
    ) : SignInContext

    /**
     * A signed-in customer's session expired. The WORDS here say "finish what you were doing", but the recovery is
     * the SAME `request-code` → `verify` path every other sign-in uses, so the code still proves inbox ownership.
     *
     * [email] is the customer's own address from the expiry. Null if it couldn't be recovered.
     */
    data class SessionExpired(
        val email: String?,
    ) : SignInContext
}
