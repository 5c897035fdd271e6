/*
 * Declares the account API's suspend operations by adding profile, claim and contact-verification
 * calls to the trips, booking lookup, checkout and deposit interfaces.
 */
package it.selvitro.customer.api

/** The typed account API surface. */
interface AccountApiContract :
    TripsLoading,
    BookingLookup,
    CheckoutRequesting,
    DepositPayments {

    suspend fun profile(): TravelerProfile

    suspend fun claimable(): ClaimablePayload

    suspend fun claim(refs: List<String>): ClaimResult

    /**
     * Verification takes two steps: this call sends a code, and confirmPhone must then pass the
     * same phone along with that code.
     */
    suspend fun startPhoneVerification(phone: String): CodeSent

    suspend fun confirmPhone(phone: String, code: String): PhoneVerified

    /**
     * addSecondaryEmail pairs with confirmSecondaryEmail, which takes the same email and the code
     * that was sent.
     */
    suspend fun addSecondaryEmail(email: String): CodeSent

    suspend fun confirmSecondaryEmail(email: String, code: String): EmailVerified

    /** Claim one booking by its reference. */
    suspend fun claimByReference(ref: String, contact: String, confirm: Boolean): ClaimByReference

    /** Complete the traveler profile. */
    suspend fun completeProfile(input: CompleteProfileInput): TravelerProfile
}
