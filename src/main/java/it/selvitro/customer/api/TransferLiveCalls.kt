/*
 * Declares suspend calls for transfer quotes, checkout and the tender flow, plus an operator
 * profile lookup. Most calls are abstract. Only facts lookup, vertical tender start and click
 * tracking have default bodies, so implementers may leave those out. Tender calls pass a nullable
 * guestToken with their ids.
 */
package it.selvitro.customer.api

import kotlinx.serialization.json.JsonObject

interface TransferLiveCalls {
    /**
     * Default returns TransferFacts with km and durationMin both null, which means no data rather
     * than an error.
     */
    suspend fun transferFacts(from: String, to: String): TransferFacts =
        TransferFacts()

    suspend fun transferAddons(from: String, to: String, pax: Int, luggage: String): TransferAddonsCatalog

    suspend fun transferOperators(from: String, to: String, date: String, time: String, pax: Int, luggage: String): TransferOperators

    /**
     * details defaults to an empty JsonObject, so callers with no extra fields can leave it out.
     */
    suspend fun transferCheckoutIntent(
        draftId: String,
        firstName: String,
        lastName: String,
        phone: String,
        pickupAddress: String,
        dropoffAddress: String,
        flightNumber: String,
        expectedDeposit: Double,
        termsVersion: String,
        childSeat: Boolean,
        details: JsonObject = JsonObject(emptyMap()),
    ): CheckoutIntent

    /**
     * Throws ApiError.NotFound unless overridden.
     */
    suspend fun startVerticalTender(body: JsonObject): TenderStarted =
        throw ApiError.NotFound
    suspend fun tenderView(jobId: String, guestToken: String?): TenderView
    suspend fun acceptTenderOffer(jobId: String, offerId: String, priceToken: Double, guestToken: String?): TenderAccept
    suspend fun trackClick(body: JsonObject) { /* best-effort analytics no-op di default */ }

    /**
     * Unlike startVerticalTender, this has no default body and also takes signedIn.
     */
    suspend fun startTransferTender(body: JsonObject, signedIn: Boolean, guestToken: String?): TenderStarted
    suspend fun tenderStripeIntent(paymentId: String, guestToken: String?): String
    suspend fun tenderPaymentStatus(paymentId: String, guestToken: String?): PaymentStatus

    suspend fun editTender(jobId: String, changes: JsonObject, guestToken: String?): TenderEdited

    suspend fun cancelTender(jobId: String, reason: String?, note: String?, guestToken: String?)
    suspend fun relaunchTender(jobId: String): String

    suspend fun operatorProfile(slug: String): OperatorProfile
}
