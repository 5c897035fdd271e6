/*
 * Declares suspending calls for link-based customer flows: last-minute requests, short codes,
 * listed bookings, payments, public tracking, reviews, group orders and balances. Every call
 * suspends, so callers need a coroutine, and most pair an identifier with a signedIn flag.
 */
package it.selvitro.customer.api

interface LinksApi {
    suspend fun lastMinuteLink(requestId: String, signedIn: Boolean): LinkSummary
    /**
     * Takes a code and returns a plain string, the same shape as reviewToken.
     */
    suspend fun linkTarget(code: String): String

    suspend fun listedBook(query: String, signedIn: Boolean): String

    /**
     * Payment calls take a guest token rather than a signedIn flag.
     */
    suspend fun paymentStatus(paymentId: String, guestToken: String?): PaymentStatus
    suspend fun stripeIntent(paymentId: String, guestToken: String?): String

    suspend fun publicTracking(bookingId: String, token: String): PublicTracking
    suspend fun reviewForm(token: String): ReviewForm
    suspend fun reviewToken(code: String): String
    /**
     * Returns Unit, so callers only observe whether the call completes.
     */
    suspend fun submitReview(token: String, rating: Int, comment: String, categories: List<String>, showName: Boolean)

    suspend fun groupOrder(groupId: String, signedIn: Boolean): GroupOrder
    suspend fun groupOffer(groupId: String, offerId: String?, operatorId: String?, signedIn: Boolean): GroupOffer
    /**
     * priceToken is nullable here and in dispatchPayLink, so callers may pass none.
     */
    suspend fun acceptGroupOffer(groupId: String, offerId: String?, operatorId: String?, priceToken: Double?, signedIn: Boolean): GroupOfferAccept
    suspend fun payGroupOrder(groupId: String, signedIn: Boolean): LinkPayment

    suspend fun dispatchPayLink(jobId: String, offerId: String?, priceToken: Double?, signedIn: Boolean): LinkAccept
    suspend fun payLink(requestId: String, signedIn: Boolean): LinkPayStep
    suspend fun submitLastMinute(requestId: String, form: LastMinuteForm, signedIn: Boolean): LinkPayStep
    suspend fun balance(requestId: String, signedIn: Boolean): BalanceInfo
    suspend fun payBalance(requestId: String, signedIn: Boolean): LinkPayment
}
