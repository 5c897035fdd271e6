/*
 * Talks to the GoTrue sign-in service at $baseUrl/auth/v1 over its REST API: the email one-time
 * code (otp + verify), the Google id-token grant, the refresh-token grant and logout. Sessions
 * come back in GoTrue's JSON shape and become GoTrueSession; failures become AuthError.
 */
package it.selvitro.customer.auth

import it.selvitro.customer.api.AccountApi
import it.selvitro.customer.api.CallCanceller
import it.selvitro.customer.api.customerJson
import it.selvitro.customer.api.RawResponseCallback
import it.selvitro.customer.api.TravelerApi
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * GoTrue client for the traveler's account: email code, Google id token, refresh and
 * sign-out. [baseUrl] is the backend origin; GoTrue lives under `/auth/v1` of it.
 */
class GoTrueClient(
    baseUrl: String,
    private val client: OkHttpClient = TravelerApi.defaultClient,
) : EmailAuthenticating, IdTokenSigningIn, GoTrueRefreshing {

    private val auth: String = baseUrl.trimEnd('/') + "/auth/v1"

    /** Sends a one-time sign-in code to [email], creating the user when new. */
    override suspend fun sendEmailCode(email: String, locale: String?) {
        val raw = post(
            "/otp",
            buildJsonObject {
                put("email", email)
                // With create_user set, the same request serves both sign-up and sign-in, so a new
                // address gets a code too.
                put("create_user", true)
            },
            locale = locale,
        )
        if (raw.code !in 200..299) {
            // Only 400 and 422 mean a bad address. A 429 still goes through failure, so the
            // rate-limit delay reaches the caller.
            throw when (raw.code) {
                400, 422 -> AuthError.InvalidEmail
                else -> failure(raw)
            }
        }
    }

    /**
     * Exchanges the emailed code for a session. A 2xx reply is decoded by session; other statuses
     * become errors first.
     */
    override suspend fun verifyEmailCode(email: String, code: String): GoTrueSession {
        val raw = post(
            "/verify",
            buildJsonObject {
                put("type", "email")
                put("email", email)
                put("token", code)
            },
        )
        if (raw.code !in 200..299) {
            throw when (raw.code) {
                // Any of these client-error statuses is read as a wrong or expired code. A 429
                // falls through to failure and becomes RateLimited.
                400, 401, 403, 404, 422 -> AuthError.InvalidOrExpiredCode
                else -> failure(raw)
            }
        }
        return session(raw)
    }

    /**
     * Every non-2xx status goes straight to failure, so no status here maps to a sign-in-specific
     * AuthError.
     */
    override suspend fun signInWithIdToken(provider: String, idToken: String, nonce: String): GoTrueSession {
        val raw = post(
            "/token",
            buildJsonObject {
                put("provider", provider)
                put("id_token", idToken)
                put("nonce", nonce)
            },
            grantType = "id_token",
        )
        if (raw.code !in 200..299) throw failure(raw)
        return session(raw)
    }

    /** A refused refresh token is [AuthError.SessionExpired]: the session cannot be renewed. */
    override suspend fun refresh(refreshToken: String): GoTrueSession {
        val raw = post(
            "/token",
            buildJsonObject { put("refresh_token", refreshToken) },
            grantType = "refresh_token",
        )
        if (raw.code !in 200..299) {
            throw when (raw.code) {
                // The same status set as in verifyEmailCode, here meaning the refresh token is
                // refused.
                400, 401, 403, 404, 422 -> AuthError.SessionExpired
                else -> failure(raw)
            }
        }
        return session(raw)
    }

    /** Revokes the session server-side; an already invalid token counts as signed out. */
    override suspend fun signOut(accessToken: String) {
        val raw = post("/logout", null, bearer = accessToken)
        // 401, 403 and 404 mean the token is already invalid on the server, so sign-out counts as
        // done. Only other non-2xx statuses throw.
        if (raw.code !in 200..299 && raw.code != 401 && raw.code != 403 && raw.code != 404) throw failure(raw)
    }

    /**
     * Every call goes through here. It builds a JSON POST under auth, suspends until the enqueued
     * OkHttp call answers, and returns the raw reply without checking the status. Callers map the
     * status codes to AuthError.
     */
    private suspend fun post(
        path: String,
        body: JsonObject?,
        grantType: String? = null,
        locale: String? = null,
        bearer: String? = null,
    ): AccountApi.Raw {
        // The grant type travels in the query string, not in the JSON body.
        val url = (auth + path).toHttpUrl().newBuilder()
            .apply { if (grantType != null) addQueryParameter("grant_type", grantType) }
            .build()
        // A null body, as for logout, is sent as "{}", so the POST always carries a JSON payload.
        val request = Request.Builder()
            .url(url)
            .post((body ?: JsonObject(emptyMap())).toString().toRequestBody(JSON_TYPE))
            .header("Accept", "application/json")
            .apply {
                if (locale != null) header("Accept-Language", locale)
                if (bearer != null) header("Authorization", "Bearer $bearer")
            }
            .build()
        return try {
            suspendCancellableCoroutine { cont ->
                val call = client.newCall(request)
                // The cancellation handler is registered before the call is enqueued, so a
                // cancellation that arrives at any moment still reaches CallCanceller for this
                // call.
                cont.invokeOnCancellation(CallCanceller(call))
                call.enqueue(RawResponseCallback(cont))
            }
        } catch (e: IOException) {
            // Only transport failures land here. HTTP error statuses come back as a Raw and are
            // handled by the callers.
            throw AuthError.Offline
        }
    }

    /** The failures every call shares: rate limiting, else the status. */
    private fun failure(raw: AccountApi.Raw): AuthError = when (raw.code) {
        // Retry-After is read as whole seconds after trimming: " 30 " gives RateLimited(30). A
        // missing or non-numeric value gives 0.
        429 -> AuthError.RateLimited(raw.retryAfter?.trim()?.toIntOrNull() ?: 0)
        else -> AuthError.Server(raw.code)
    }

    /**
     * A body that fails to decode becomes AuthError.Server(-1), so no serialization exception
     * escapes the client.
     */
    private fun session(raw: AccountApi.Raw): GoTrueSession {
        val s = try {
            customerJson.decodeFromString(SessionJson.serializer(), raw.body)
        } catch (e: SerializationException) {
            throw AuthError.Server(-1)
        } catch (e: IllegalArgumentException) {
            throw AuthError.Server(-1)
        }
        // expires_at, in epoch seconds, wins when present. Otherwise the expiry is now plus
        // expires_in: a reply with expires_in 1800 at 12:00:00 expires at 12:30:00. With neither
        // field, the session lasts one hour.
        val expiresAt = s.expiresAt?.let { Instant.ofEpochSecond(it) }
            ?: Instant.now().plusSeconds(s.expiresIn ?: 3600)
        // When the providers list is empty, the single provider field is used. With both absent
        // the list is empty.
        val providers = s.user.appMetadata.providers.ifEmpty { listOfNotNull(s.user.appMetadata.provider) }
        return GoTrueSession(
            accessToken = s.accessToken,
            refreshToken = s.refreshToken,
            expiresAt = expiresAt,
            user = GoTrueUser(
                id = s.user.id,
                email = s.user.email?.takeIf { it.isNotBlank() },
                providers = providers,
                fullName = (s.user.userMetadata.fullName ?: s.user.userMetadata.name)?.takeIf { it.isNotBlank() },
            ),
        )
    }

    /** GoTrue's session response. */
    @Serializable
    private data class SessionJson(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        @SerialName("expires_in") val expiresIn: Long? = null,
        @SerialName("expires_at") val expiresAt: Long? = null,
        val user: UserJson,
    )

    /**
     * The metadata defaults let a user object without app_metadata or user_metadata still decode.
     */
    @Serializable
    private data class UserJson(
        val id: String,
        val email: String? = null,
        @SerialName("app_metadata") val appMetadata: AppMetadata = AppMetadata(),
        @SerialName("user_metadata") val userMetadata: UserMetadata = UserMetadata(),
    )

    @Serializable
    private data class AppMetadata(
        val provider: String? = null,
        val providers: List<String> = emptyList(),
    )

    /**
     * In session, full_name is preferred over name, and a blank result is treated as absent.
     */
    @Serializable
    private data class UserMetadata(
        @SerialName("full_name") val fullName: String? = null,
        val name: String? = null,
    )

    private companion object {
        /**
         * The content type of every request body, the "{}" sent for logout included.
         */
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
