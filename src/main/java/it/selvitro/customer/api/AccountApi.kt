/*
 * The account-side backend client: every signed-in call of the app (trips, profile, claims,
 * contact verification, checkout and deposits, tenders, chat, trip detail, rental contract, push
 * tokens) plus the guest-token tender calls, each one HTTP request under /api/traveler-app/...
 * through send. Signed-in requests carry the session's bearer token; a 401 refreshes it once and
 * retries. Every request names the locale in Accept-Language. Error statuses become ApiError,
 * with the code read from the `code` field of the error body.
 */
package it.selvitro.customer.api

import it.selvitro.customer.auth.AuthError
import it.selvitro.customer.auth.TravelerAuthProvider
import java.io.IOException
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The account backend: [AccountApiContract] and the account-side capabilities the graph
 * casts it to. [baseUrl] is the backend origin, [locale] is read on every request, [auth]
 * yields the bearer-token provider (the graph's current session).
 */
class AccountApi(
    private val baseUrl: String,
    private val locale: () -> String,
    private val auth: () -> TravelerAuthProvider,
    private val client: OkHttpClient = TravelerApi.defaultClient,
) : AccountApiContract,
    TransferLiveCalls,
    PushTokenCalls,
    ConversationsApi,
    TripDetailApi,
    RentalContractApi,
    TourQuoting,
    TripAlternativesLoading {

    /** A response as it came off the wire: status, `Retry-After` header and body text. */
    class Raw(
        val code: Int,
        val retryAfter: String?,
        val body: String,
    )

    /** An empty JSON body — `{}` — for `POST` endpoints that take none. */
    private val empty: JsonObject = buildJsonObject {}

    /**
     * One request to [path] (with [query]), decoded with [serializer]. When [signedIn] the
     * session's bearer token goes along; a 401 forces one token refresh and one retry. Throws
     * [ApiError] for error statuses, transport failures and undecodable bodies.
     */
    suspend fun <T> send(
        serializer: KSerializer<T>,
        path: String,
        method: String = "GET",
        body: JsonObject? = null,
        signedIn: Boolean,
        query: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
    ): T {
        if (!signedIn) {
            return decode(serializer, exchange(client, request(baseUrl, path, method, body, query, headers, locale(), null)))
        }
        val provider = Ref.ObjectRef<TravelerAuthProvider>().also { it.element = auth() }
        val raw = exchange(client, request(baseUrl, path, method, body, query, headers, locale(), token { accessTokenForSend(provider) }))
        if (raw.code != 401) return decode(serializer, raw)
        // The token was refused: refresh it once and retry with the new one.
        val retried = exchange(client, request(baseUrl, path, method, body, query, headers, locale(), token { freshAccessToken(provider) }))
        return decode(serializer, retried)
    }

    /** Guest-token calls go unauthenticated with the token in a header; without one they are signed in. */
    private suspend fun <T> guest(
        serializer: KSerializer<T>,
        path: String,
        guestToken: String?,
        method: String = "GET",
        body: JsonObject? = null,
        query: Map<String, String> = emptyMap(),
    ): T = send(
        serializer,
        path = path,
        method = method,
        body = body,
        signedIn = guestToken == null,
        query = query,
        headers = guestToken?.let { mapOf(GUEST_TOKEN_HEADER to it) } ?: emptyMap(),
    )

    // -- Trips, lookup, checkout, deposits ------------------------------------------

    override suspend fun trips(): TripsPayload =
        send(TripsPayload.serializer(), path = "$PREFIX/trips", signedIn = true)

    override suspend fun lookup(ref: String, contact: String): BookingPreview =
        send(
            LookupResponse.serializer(),
            path = "$PREFIX/lookup",
            method = "POST",
            body = buildJsonObject {
                put("ref", ref)
                put("contact", contact)
            },
            signedIn = false,
        ).preview

    override suspend fun sendCheckoutRequest(
        draftId: String,
        firstName: String,
        lastName: String,
        phone: String,
        message: String?,
        expectedTotal: Double,
    ): CheckoutRequestResult =
        send(
            CheckoutRequested.serializer(),
            path = "$PREFIX/send-checkout-request",
            method = "POST",
            body = buildJsonObject {
                put("draftId", draftId)
                put("firstName", firstName)
                put("lastName", lastName)
                put("phone", phone)
                put("message", message)
                put("expectedTotal", expectedTotal)
            },
            signedIn = true,
        ).let { CheckoutRequestResult(it.ref, it.payNow, it.respondBy, it.hostName) }

    override suspend fun depositIntent(ref: String): DepositIntent =
        send(DepositIntent.serializer(), path = "$PREFIX/deposit-intent/${seg(ref)}", method = "POST", body = empty, signedIn = true)

    override suspend fun stripeIntent(paymentId: String): String =
        send(ClientSecret.serializer(), path = "$PREFIX/stripe-intent/${seg(paymentId)}", signedIn = true).clientSecret

    override suspend fun paymentStatus(paymentId: String): PaymentStatus =
        send(PaymentStatus.serializer(), path = "$PREFIX/payment-status/${seg(paymentId)}", signedIn = true)

    // -- Profile, claims, contact verification ------------------------------------

    override suspend fun profile(): TravelerProfile =
        send(TravelerProfile.serializer(), path = "$PREFIX/profile", signedIn = true)

    override suspend fun claimable(): ClaimablePayload =
        send(ClaimablePayload.serializer(), path = "$PREFIX/claimable", signedIn = true)

    override suspend fun claim(refs: List<String>): ClaimResult =
        send(
            ClaimResult.serializer(),
            path = "$PREFIX/claim",
            method = "POST",
            body = buildJsonObject { put("refs", JsonArray(refs.map { JsonPrimitive(it) })) },
            signedIn = true,
        )

    override suspend fun startPhoneVerification(phone: String): CodeSent =
        send(CodeSent.serializer(), path = "$PREFIX/start-phone-verification", method = "POST", body = buildJsonObject { put("phone", phone) }, signedIn = true)

    override suspend fun confirmPhone(phone: String, code: String): PhoneVerified =
        send(
            PhoneVerified.serializer(),
            path = "$PREFIX/confirm-phone",
            method = "POST",
            body = buildJsonObject {
                put("phone", phone)
                put("code", code)
            },
            signedIn = true,
        )

    override suspend fun addSecondaryEmail(email: String): CodeSent =
        send(CodeSent.serializer(), path = "$PREFIX/add-secondary-email", method = "POST", body = buildJsonObject { put("email", email) }, signedIn = true)

    override suspend fun confirmSecondaryEmail(email: String, code: String): EmailVerified =
        send(
            EmailVerified.serializer(),
            path = "$PREFIX/confirm-secondary-email",
            method = "POST",
            body = buildJsonObject {
                put("email", email)
                put("code", code)
            },
            signedIn = true,
        )

    override suspend fun claimByReference(ref: String, contact: String, confirm: Boolean): ClaimByReference =
        send(
            ClaimByReference.serializer(),
            path = "$PREFIX/claim-by-reference",
            method = "POST",
            body = buildJsonObject {
                put("ref", ref)
                put("contact", contact)
                put("confirm", confirm)
            },
            signedIn = true,
        )

    override suspend fun completeProfile(input: CompleteProfileInput): TravelerProfile =
        send(
            TravelerProfile.serializer(),
            path = "$PREFIX/complete-profile",
            method = "POST",
            body = customerJson.encodeToJsonElement(CompleteProfileInput.serializer(), input).jsonObject,
            signedIn = true,
        )

    // -- Transfer live / tenders ---------------------------------------------------

    override suspend fun transferFacts(from: String, to: String): TransferFacts =
        send(TransferFacts.serializer(), path = "$PREFIX/transfer-facts", signedIn = false, query = mapOf("from" to from, "to" to to))

    override suspend fun transferAddons(from: String, to: String, pax: Int, luggage: String): TransferAddonsCatalog =
        send(
            TransferAddonsCatalog.serializer(),
            path = "$PREFIX/transfer-addons",
            signedIn = false,
            query = mapOf("from" to from, "to" to to, "pax" to pax.toString(), "luggage" to luggage),
        )

    override suspend fun transferOperators(
        from: String,
        to: String,
        date: String,
        time: String,
        pax: Int,
        luggage: String,
    ): TransferOperators =
        send(
            TransferOperators.serializer(),
            path = "$PREFIX/transfer-operators",
            signedIn = false,
            query = mapOf("from" to from, "to" to to, "date" to date, "time" to time, "pax" to pax.toString(), "luggage" to luggage),
        )

    override suspend fun transferCheckoutIntent(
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
        details: JsonObject,
    ): CheckoutIntent =
        send(
            CheckoutIntent.serializer(),
            path = "$PREFIX/transfer-checkout-intent",
            method = "POST",
            body = buildJsonObject {
                put("draftId", draftId)
                put("firstName", firstName)
                put("lastName", lastName)
                put("phone", phone)
                put("pickupAddress", pickupAddress)
                put("dropoffAddress", dropoffAddress)
                put("flightNumber", flightNumber)
                put("expectedDeposit", expectedDeposit)
                put("termsVersion", termsVersion)
                put("childSeat", childSeat)
                put("details", details)
            },
            signedIn = true,
        )

    override suspend fun startVerticalTender(body: JsonObject): TenderStarted =
        send(TenderStarted.serializer(), path = "$PREFIX/start-vertical-tender", method = "POST", body = body, signedIn = true)

    override suspend fun tenderView(jobId: String, guestToken: String?): TenderView =
        guest(TenderView.serializer(), path = "$PREFIX/tender-view/${seg(jobId)}", guestToken = guestToken)

    override suspend fun acceptTenderOffer(
        jobId: String,
        offerId: String,
        priceToken: Double,
        guestToken: String?,
    ): TenderAccept =
        guest(
            TenderAccept.serializer(),
            path = "$PREFIX/accept-tender-offer/${seg(jobId)}",
            guestToken = guestToken,
            method = "POST",
            body = buildJsonObject {
                put("offerId", offerId)
                put("priceToken", priceToken)
            },
        )

    /** Best-effort click analytics (also the WhatsApp-offers click). */
    override suspend fun trackClick(body: JsonObject) {
        send(Ok.serializer(), path = "$PREFIX/track-click", method = "POST", body = body, signedIn = false)
    }

    override suspend fun startTransferTender(body: JsonObject, signedIn: Boolean, guestToken: String?): TenderStarted =
        send(
            TenderStarted.serializer(),
            path = "$PREFIX/start-transfer-tender",
            method = "POST",
            body = body,
            signedIn = signedIn,
            headers = guestToken?.let { mapOf(GUEST_TOKEN_HEADER to it) } ?: emptyMap(),
        )

    override suspend fun tenderStripeIntent(paymentId: String, guestToken: String?): String =
        guest(ClientSecret.serializer(), path = "$PREFIX/tender-stripe-intent/${seg(paymentId)}", guestToken = guestToken).clientSecret

    override suspend fun tenderPaymentStatus(paymentId: String, guestToken: String?): PaymentStatus =
        guest(PaymentStatus.serializer(), path = "$PREFIX/tender-payment-status/${seg(paymentId)}", guestToken = guestToken)

    override suspend fun editTender(jobId: String, changes: JsonObject, guestToken: String?): TenderEdited =
        guest(TenderEdited.serializer(), path = "$PREFIX/edit-tender/${seg(jobId)}", guestToken = guestToken, method = "POST", body = changes)

    override suspend fun cancelTender(jobId: String, reason: String?, note: String?, guestToken: String?) {
        guest(
            Ok.serializer(),
            path = "$PREFIX/cancel-tender/${seg(jobId)}",
            guestToken = guestToken,
            method = "POST",
            body = buildJsonObject {
                put("reason", reason)
                put("note", note)
            },
        )
    }

    override suspend fun relaunchTender(jobId: String): String =
        send(TenderStarted.serializer(), path = "$PREFIX/relaunch-tender/${seg(jobId)}", method = "POST", body = empty, signedIn = true).jobId

    override suspend fun operatorProfile(slug: String): OperatorProfile =
        send(OperatorProfile.serializer(), path = "$PREFIX/operator-profile/${seg(slug)}", signedIn = false)

    // -- Push tokens -----------------------------------------------------------------

    override suspend fun registerGuestPushToken(jobId: String, guestToken: String, token: String) {
        guest(
            Ok.serializer(),
            path = "$PREFIX/register-guest-push-token/${seg(jobId)}",
            guestToken = guestToken,
            method = "POST",
            body = buildJsonObject {
                put("token", token)
                put("platform", PLATFORM)
            },
        )
    }

    override suspend fun registerPushToken(token: String) {
        send(
            Ok.serializer(),
            path = "$PREFIX/register-push-token",
            method = "POST",
            body = buildJsonObject {
                put("token", token)
                put("platform", PLATFORM)
            },
            signedIn = true,
        )
    }

    override suspend fun removePushToken(token: String) {
        send(Ok.serializer(), path = "$PREFIX/remove-push-token", method = "POST", body = buildJsonObject { put("token", token) }, signedIn = true)
    }

    // -- Conversations ---------------------------------------------------------------

    override suspend fun conversations(): ConversationsPayload =
        send(ConversationsPayload.serializer(), path = "$PREFIX/conversations", signedIn = true)

    override suspend fun conversation(id: String, after: String?): ConversationView =
        send(ConversationView.serializer(), path = "$PREFIX/conversation/${seg(id)}", signedIn = true, query = after(after))

    override suspend fun sendConversationMessage(id: String, body: String): ConversationMessage =
        send(
            SentConversationMessage.serializer(),
            path = "$PREFIX/send-conversation-message/${seg(id)}",
            method = "POST",
            body = buildJsonObject { put("body", body) },
            signedIn = true,
        ).message

    override suspend fun openSupport(): String =
        send(SupportOpened.serializer(), path = "$PREFIX/open-support", method = "POST", body = empty, signedIn = true).conversationId

    override suspend fun driverThread(threadId: String, after: String?): DriverThread =
        send(DriverThread.serializer(), path = "$PREFIX/driver-thread/${seg(threadId)}", signedIn = true, query = after(after))

    override suspend fun sendDriverMessage(threadId: String, body: String): ChatMessage =
        send(
            SentChatMessage.serializer(),
            path = "$PREFIX/send-driver-message/${seg(threadId)}",
            method = "POST",
            body = buildJsonObject { put("body", body) },
            signedIn = true,
        ).message

    override suspend fun guestTenderChat(jobId: String, guestToken: String, peek: Boolean): GuestTenderChat =
        send(
            GuestTenderChat.serializer(),
            path = "$PREFIX/guest-tender-chat/${seg(jobId)}",
            signedIn = false,
            query = mapOf("peek" to peek.toString()),
            headers = mapOf(GUEST_TOKEN_HEADER to guestToken),
        )

    override suspend fun sendGuestTenderMessage(jobId: String, guestToken: String, body: String): ConversationMessage =
        send(
            SentConversationMessage.serializer(),
            path = "$PREFIX/send-guest-tender-message/${seg(jobId)}",
            method = "POST",
            body = buildJsonObject { put("body", body) },
            signedIn = false,
            headers = mapOf(GUEST_TOKEN_HEADER to guestToken),
        ).message

    // -- Trip detail -------------------------------------------------------------------

    override suspend fun tripDetail(ref: String, leg: String?): TripDetail =
        send(TripDetail.serializer(), path = "$PREFIX/trip-detail/${seg(ref)}", signedIn = true, query = leg(leg))

    override suspend fun voucher(ref: String, leg: String?): TripVoucher =
        send(TripVoucher.serializer(), path = "$PREFIX/voucher/${seg(ref)}", signedIn = true, query = leg(leg))

    override suspend fun openOperatorChat(ref: String): String =
        send(OperatorThreadOpened.serializer(), path = "$PREFIX/open-operator-chat/${seg(ref)}", method = "POST", body = empty, signedIn = true).threadId

    override suspend fun operatorRequest(ref: String, type: String, message: String): String =
        send(
            OperatorRequestSent.serializer(),
            path = "$PREFIX/operator-request/${seg(ref)}",
            method = "POST",
            body = buildJsonObject {
                put("type", type)
                put("message", message)
            },
            signedIn = true,
        ).threadId.orEmpty()

    override suspend fun operatorThread(threadId: String, after: String?): OperatorThread =
        send(OperatorThread.serializer(), path = "$PREFIX/operator-thread/${seg(threadId)}", signedIn = true, query = after(after))

    override suspend fun sendOperatorMessage(threadId: String, body: String): ChatMessage =
        send(
            SentChatMessage.serializer(),
            path = "$PREFIX/send-operator-message/${seg(threadId)}",
            method = "POST",
            body = buildJsonObject { put("body", body) },
            signedIn = true,
        ).message

    override suspend fun suggestions(ref: String): TripSuggestions =
        send(TripSuggestions.serializer(), path = "$PREFIX/suggestions/${seg(ref)}", signedIn = true)

    // -- Rental contract -----------------------------------------------------------------

    override suspend fun rentalContract(ref: String): RentalContractView =
        send(RentalContractView.serializer(), path = "$PREFIX/rental-contract/${seg(ref)}", signedIn = true)

    override suspend fun rentalContractPdf(ref: String): String =
        send(DocumentUrl.serializer(), path = "$PREFIX/rental-contract-pdf/${seg(ref)}", signedIn = true).url

    override suspend fun rentalHandoverReport(ref: String, kind: String): String =
        send(DocumentUrl.serializer(), path = "$PREFIX/rental-handover-report/${seg(ref)}", signedIn = true, query = mapOf("kind" to kind)).url

    override suspend fun signRentalContract(
        ref: String,
        version: String,
        contractHash: String,
        signaturePngBase64: String,
        acceptedAt: String,
    ): RentalContractView =
        send(
            RentalContractView.serializer(),
            path = "$PREFIX/sign-rental-contract/${seg(ref)}",
            method = "POST",
            body = buildJsonObject {
                put("version", version)
                put("contractHash", contractHash)
                put("signaturePngBase64", signaturePngBase64)
                put("acceptedAt", acceptedAt)
            },
            signedIn = true,
        )

    override suspend fun submitRentalLicence(ref: String, input: RentalLicenceInput): RentalContractView =
        send(
            RentalContractView.serializer(),
            path = "$PREFIX/submit-rental-licence/${seg(ref)}",
            method = "POST",
            body = buildJsonObject {
                put("holderName", input.holderName.trim())
                put("number", input.normalizedNumber)
                put("categories", JsonArray(input.categories.map { JsonPrimitive(it) }))
                put("expiry", input.expiry)
                put("birthDate", input.birthDate)
            },
            signedIn = true,
        )

    override suspend fun uploadRentalDocument(ref: String, kind: String, jpegBase64: String) {
        send(
            Ok.serializer(),
            path = "$PREFIX/upload-rental-document/${seg(ref)}",
            method = "POST",
            body = buildJsonObject {
                put("kind", kind)
                put("jpegBase64", jpegBase64)
            },
            signedIn = true,
        )
    }

    // -- Tour quotes, alternatives ----------------------------------------------------------

    override suspend fun requestTourQuote(request: TourQuoteRequest): TourQuoteResult =
        send(
            TourQuoteResult.serializer(),
            path = "$PREFIX/request-tour-quote",
            method = "POST",
            body = buildJsonObject {
                put("slug", request.slug)
                put("from", request.from)
                put("date", request.date)
                put("time", request.time)
                put("pax", request.pax)
                put("name", request.name)
                put("phone", request.phone)
                put("note", request.note)
            },
            signedIn = false,
        )

    override suspend fun tripAlternatives(ref: String): List<ProductCard> =
        send(TripAlternatives.serializer(), path = "$PREFIX/trip-alternatives/${seg(ref)}", signedIn = true).alternatives

    private fun after(after: String?): Map<String, String> = after?.let { mapOf("after" to it) } ?: emptyMap()

    private fun leg(leg: String?): Map<String, String> = leg?.let { mapOf("leg" to it) } ?: emptyMap()

    /** The wire form of [CheckoutRequestResult]. */
    @Serializable
    private data class CheckoutRequested(
        val ref: String,
        val payNow: Double? = null,
        @Serializable(with = InstantSerializer::class) val respondBy: Instant? = null,
        val hostName: String? = null,
    )

    /** The Stripe client secret of a payment. */
    @Serializable
    private data class ClientSecret(val clientSecret: String)

    /** A document (PDF / report) address. */
    @Serializable
    private data class DocumentUrl(
        @Serializable(with = StrictUrlSerializer::class) val url: String,
    )

    /** Alternatives to a trip. */
    @Serializable
    private data class TripAlternatives(
        @Serializable(with = LossyProductCards::class) val alternatives: List<ProductCard> = emptyList(),
    )

    companion object {
        internal const val PREFIX = "/api/traveler-app"
        internal const val GUEST_TOKEN_HEADER = "X-BK-Guest-Token"
        private const val PLATFORM = "android"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Maps an error status, its body `code` and the `Retry-After` header to an [ApiError]
         * (the inverse of format/ErrorCopy): the one mapping every client call uses.
         */
        fun mapVerticalTender(status: Int, code: String, retryAfter: String?): ApiError = when (status) {
            400 -> ApiError.BadRequest(code)
            401 -> ApiError.Unauthorized
            403 -> ApiError.Forbidden(code)
            404 -> ApiError.NotFound
            409 -> ApiError.Conflict(code)
            429 -> ApiError.RateLimited(retryAfter?.trim()?.toIntOrNull() ?: 0)
            503 -> ApiError.Unavailable(code)
            else -> ApiError.Server(status)
        }

        /** A path segment, percent-encoded. */
        internal fun seg(value: String): String =
            okhttp3.HttpUrl.Builder().scheme("http").host("h").addPathSegment(value).build().encodedPath.removePrefix("/")

        /** Builds the request; [token] non-null adds the bearer header. */
        internal fun request(
            baseUrl: String,
            path: String,
            method: String,
            body: JsonObject?,
            query: Map<String, String>,
            headers: Map<String, String>,
            locale: String,
            token: String?,
        ): Request {
            val url = (baseUrl.trimEnd('/') + path).toHttpUrl().newBuilder().apply {
                query.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()
            val payload = body?.toString()?.toRequestBody(JSON_TYPE)
                ?: if (method == "GET" || method == "HEAD") null else "{}".toRequestBody(JSON_TYPE)
            return Request.Builder()
                .url(url)
                .method(method, payload)
                .header("Accept", "application/json")
                .header("Accept-Language", locale)
                .apply {
                    headers.forEach { (k, v) -> header(k, v) }
                    if (token != null) header("Authorization", "Bearer $token")
                }
                .build()
        }

        /** Runs [request] on [client]; a transport failure becomes [ApiError.Offline]. */
        internal suspend fun exchange(client: OkHttpClient, request: Request): Raw =
            try {
                suspendCancellableCoroutine { cont ->
                    val call = client.newCall(request)
                    cont.invokeOnCancellation(CallCanceller(call))
                    call.enqueue(RawResponseCallback(cont))
                }
            } catch (e: IOException) {
                throw ApiError.Offline
            }

        /** Decodes a 2xx body with [serializer]; any other status is thrown as its [ApiError]. */
        internal fun <T> decode(serializer: KSerializer<T>, raw: Raw): T {
            if (raw.code !in 200..299) throw mapVerticalTender(raw.code, errorCode(raw.body), raw.retryAfter)
            return try {
                customerJson.decodeFromString(serializer, raw.body.ifBlank { "{}" })
            } catch (e: SerializationException) {
                throw ApiError.Decoding
            } catch (e: IllegalArgumentException) {
                throw ApiError.Decoding
            }
        }

        /** The `code` field of an error body, or "" when there is none. */
        private fun errorCode(body: String): String =
            try {
                customerJson.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.contentOrNull.orEmpty()
            } catch (e: Exception) {
                ""
            }

        /** Reads the session token; no session (or a refused refresh) is [ApiError.Unauthorized]. */
        private suspend fun token(read: suspend () -> String): String =
            try {
                read()
            } catch (e: AuthError.SessionExpired) {
                throw ApiError.Unauthorized
            } catch (e: AuthError.Offline) {
                throw ApiError.Offline
            }
    }
}
