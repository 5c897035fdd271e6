/*
 * Maps each LinksApi call onto one HTTP request through the shared AccountApi and returns the
 * decoded reply, sometimes narrowed to a single field such as a target, token or request id. The
 * only state is the reusable empty JSON object sent as the body of bodiless POSTs. Pay and
 * last-minute submissions decode LinkPayOrGroup and convert it with step(). The signedIn flag
 * passes straight through, except that link resolution, public tracking and every review call
 * always go unauthenticated. The Stripe tender calls are handed to dedicated AccountApi methods
 * rather than built here.
 */
package it.selvitro.customer.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The implementation of [LinksApi]: the traveler-app link, pay, tracking and review
 * endpoints (`/api/traveler-app/...`) plus the review submission (`/api/reviews`).
 *
 * Everything here rides the bearer-aware [AccountApi].
 */
class LinksClient(
    private val api: AccountApi,
) : LinksApi {
    /** An empty JSON body — `{}` — for `POST` endpoints that take none. */
    private val empty: JsonObject = buildJsonObject {}

    /** Resolves a short link `code` to its destination. */
    override suspend fun linkTarget(code: String): String =
        api.send(LinkTarget.serializer(), path = "/api/traveler-app/links/$code", signedIn = false).target

    // -- Pay link ----------------------------------------------------------------

    /** POST `/links/pay/{id}` — the payment step (or group fan-out). */
    override suspend fun payLink(requestId: String, signedIn: Boolean): LinkPayStep =
        api.send(
            LinkPayOrGroup.serializer(),
            path = "/api/traveler-app/links/pay/$requestId",
            method = "POST",
            body = empty,
            signedIn = signedIn,
        ).step()

    /** GET the group-order state. */
    override suspend fun groupOrder(groupId: String, signedIn: Boolean): GroupOrder =
        api.send(GroupOrder.serializer(), path = "/api/traveler-app/links/pay/g/$groupId", signedIn = signedIn)

    /** POST — purchase one group-order slot. */
    override suspend fun payGroupOrder(groupId: String, signedIn: Boolean): LinkPayment =
        api.send(
            LinkPayment.serializer(),
            path = "/api/traveler-app/links/pay/g/$groupId",
            method = "POST",
            body = empty,
            signedIn = signedIn,
        )

    /**
     * GET an operator's posted offer for a group-order booking, narrowed by the
     * optional `offer` and `operator` query parameters.
     */
    override suspend fun groupOffer(
        groupId: String,
        offerId: String?,
        operatorId: String?,
        signedIn: Boolean,
    ): GroupOffer = api.send(
        GroupOffer.serializer(),
        path = "/api/traveler-app/links/dispatch-pay/g/$groupId",
        signedIn = signedIn,
        // Only the parameters that are present are sent.
        query = listOfNotNull(offerId?.let { "offer" to it }, operatorId?.let { "operator" to it }).toMap(),
    )

    /**
     * POST — book the chosen operator's group offer at its posted price; absent
     * values are sent as JSON `null`.
     */
    override suspend fun acceptGroupOffer(
        groupId: String,
        offerId: String?,
        operatorId: String?,
        priceToken: Double?,
        signedIn: Boolean,
    ): GroupOfferAccept =
        api.send(
            GroupOfferAccept.serializer(),
            path = "/api/traveler-app/links/dispatch-pay/g/$groupId",
            method = "POST",
            body =
                buildJsonObject {
                    // Unlike groupOffer, which leaves absent query parameters out, this body
                    // always carries all three keys, so the server gets an explicit null rather
                    // than a missing field.
                    put("offerId", offerId)
                    // The operator id sits beside the offer id so the server can tell which
                    // operator's posted offer is being booked.
                    put("operatorId", operatorId)
                    // A Double? goes through the numeric put overload: 42.5 is written as
                    // "priceToken": 42.5, and null as "priceToken": null.
                    put("priceToken", priceToken)
                },
            signedIn = signedIn,
        )

    // -- Credit-balance pay ------------------------------------------------------

    /** GET the traveler's prepaid balance applicable to this request. */
    override suspend fun balance(requestId: String, signedIn: Boolean): BalanceInfo =
        api.send(BalanceInfo.serializer(), path = "/api/traveler-app/links/pay/saldo/$requestId", signedIn = signedIn)

    /** POST — settle the request with prepaid credit. */
    override suspend fun payBalance(requestId: String, signedIn: Boolean): LinkPayment =
        api.send(
            LinkPayment.serializer(),
            path = "/api/traveler-app/links/pay/saldo/$requestId",
            method = "POST",
            body = empty,
            signedIn = signedIn,
        )

    /**
     * POST — creates a draft book-now link for [query] and returns its request id
     * to open on the ordinary pay screen.
     */
    override suspend fun listedBook(query: String, signedIn: Boolean): String =
        api.send(
            ListedDraft.serializer(),
            path = "/api/traveler-app/links/pay/book",
            method = "POST",
            body = buildJsonObject { put("query", query) },
            signedIn = signedIn,
        ).requestId

    // -- Dispatched request → accept & pay ----------------------------------------

    /**
     * POST — accept a vendor's posted offer for [jobId], together with the captured
     * [priceToken].
     */
    override suspend fun dispatchPayLink(
        jobId: String,
        offerId: String?,
        priceToken: Double?,
        signedIn: Boolean,
    ): LinkAccept =
        api.send(
            LinkAccept.serializer(),
            path = "/api/traveler-app/links/dispatch-pay/$jobId",
            method = "POST",
            body =
                buildJsonObject {
                    // A single dispatched job has no operator key, only the offer and the captured
                    // price token, and both keys are sent even when their values are null.
                    put("offerId", offerId)
                    // The price token is passed through unchanged from the caller. It is neither
                    // rounded nor checked before it is serialised.
                    put("priceToken", priceToken)
                },
            signedIn = signedIn,
        )

    // -- Last-minute link ---------------------------------------------------------

    /** GET a Last Minute link's summary for the detail screen. */
    override suspend fun lastMinuteLink(requestId: String, signedIn: Boolean): LinkSummary =
        api.send(LinkSummary.serializer(), path = "/api/traveler-app/links/last-minute/$requestId", signedIn = signedIn)

    /** POST the guest's details — returns the payable step. */
    override suspend fun submitLastMinute(
        requestId: String,
        form: LastMinuteForm,
        signedIn: Boolean,
    ): LinkPayStep =
        api.send(
            LinkPayOrGroup.serializer(),
            path = "/api/traveler-app/links/last-minute/$requestId",
            method = "POST",
            body = form.json(),
            signedIn = signedIn,
        ).step()

    // -- Public tracking (/track/...) -------------------------------------------

    /** GET public tracking for [bookingId], gated by [token]. */
    override suspend fun publicTracking(bookingId: String, token: String): PublicTracking =
        api.send(PublicTracking.serializer(), path = "/api/traveler-app/track/$bookingId/$token", signedIn = false)

    // -- Reviews ----------------------------------------------------------------

    /** Resolves a review-link short code to its token. */
    override suspend fun reviewToken(code: String): String =
        api.send(ReviewLinkToken.serializer(), path = "/api/traveler-app/links/r/$code", signedIn = false).token

    /** Fetches the context the review form renders. */
    override suspend fun reviewForm(token: String): ReviewForm =
        api.send(ReviewForm.serializer(), path = "/api/traveler-app/reviews/$token", signedIn = false)

    /**
     * Submits the review, tagged with the `X-BK-Platform: android` header. No photos
     * are sent.
     */
    override suspend fun submitReview(
        token: String,
        rating: Int,
        comment: String,
        categories: List<String>,
        showName: Boolean,
    ) {
        // The decoded Ok value is thrown away, so this function returns Unit once send has
        // completed. The review endpoint sits outside the traveler-app prefix, unlike every other
        // path in this class.
        api.send(
            Ok.serializer(),
            path = "/api/reviews",
            method = "POST",
            body =
                buildJsonObject {
                    // This is the same token that reviewToken resolves from a short code and that
                    // reviewForm takes to load the form context.
                    put("token", token)
                    // The rating is written as an integer exactly as given. No range check is done
                    // here, so any bounds must be enforced by the caller or the server.
                    put("rating", rating)
                    // The comment is always included, so an empty string is sent as "" rather than
                    // the key being dropped.
                    put("comment", comment)
                    // Each category is wrapped as a JSON string primitive, so listOf("a", "b")
                    // becomes ["a","b"] and an empty list becomes [].
                    put("categories", JsonArray(categories.map { JsonPrimitive(it) }))
                    // The key is kept with an empty array rather than left out, so the body always
                    // has the same set of fields.
                    put("photos", JsonArray(emptyList()))
                    // The flag is sent as a JSON boolean. No other name or identity field goes
                    // with it, because the token alone identifies the review.
                    put("showName", showName)
                },
            signedIn = false,
            headers = mapOf("X-BK-Platform" to "android"),
        )
    }

    // -- Stripe tender ------------------------------------------------------------

    /** The Stripe intent for a payment, fetched with the guest token. */
    override suspend fun stripeIntent(paymentId: String, guestToken: String?): String =
        api.tenderStripeIntent(paymentId, guestToken)

    /** The status of a payment, fetched with the guest token. */
    override suspend fun paymentStatus(paymentId: String, guestToken: String?): PaymentStatus =
        api.tenderPaymentStatus(paymentId, guestToken)
}
