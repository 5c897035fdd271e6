/*
 * STAND-IN sign-in service, GoTrue-shaped, under /auth/v1 on the stub server: email one-time codes
 * (written to the server's output, since no mail goes out), access + refresh tokens, refresh with
 * rotation, sign-out. Google id tokens are refused: there is no Google here.
 */
package stubs.server

import kotlinx.serialization.json.*
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Auth(private val store: Store) {
    private class Code(val code: String, val sentAt: Instant, val expiresAt: Instant) { var tries = 0 }
    private class Access(val userId: String, var expiresAt: Instant, val refresh: String)

    val users = LinkedHashMap<String, User>()
    private val codes = HashMap<String, Code>()
    private val access = HashMap<String, Access>()
    /** refresh token -> user id; a used or revoked token is removed. */
    private val refresh = HashMap<String, String>()
    private val secret = token(32).toByteArray()

    /** Seconds before a new code may be sent to the same address (GoTrue's default is 60). */
    var resendSeconds = 60L
    /** Access token lifetime in seconds. */
    var accessSeconds = 3600L

    private val auth: JsonObject get() = store.config["auth"].o ?: JsonObject(emptyMap())
    val otpLength: Int get() = auth["otpLength"].i?.takeIf { it in 6..10 } ?: 8
    private val otpMinutes: Long get() = (auth["otpExpiryMinutes"].i ?: 10).toLong()

    fun lastCode(email: String): String? = codes[email.trim().lowercase()]?.code
    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), true) }
    fun userFor(bearer: String?): User? {
        val a = access[bearer ?: return null] ?: return null
        if (a.expiresAt <= now()) return null
        return users[a.userId]
    }
    fun expireAccessTokens() { access.values.forEach { it.expiresAt = now().minusSeconds(1) } }

    fun sendCode(rawEmail: String) {
        val email = rawEmail.trim().lowercase()
        if (!EMAIL.matches(email)) gotrue(400, "validation_failed", "Unable to validate email address: invalid format")
        codes[email]?.let { c ->
            val wait = resendSeconds - (now().epochSecond - c.sentAt.epochSecond)
            if (wait > 0) throw ApiFail(429, retryAfter = wait.toInt(), body = err(429, "over_email_send_rate_limit",
                "For security purposes, you can only request this after $wait seconds."))
        }
        val code = digits(otpLength)
        codes[email] = Code(code, now(), now().plusSeconds(otpMinutes * 60))
        println("[stub-auth] code for $email: $code")
    }

    fun verify(rawEmail: String, code: String): JsonObject {
        val email = rawEmail.trim().lowercase()
        val c = codes[email]
        if (c == null || c.expiresAt <= now() || c.code != code.trim()) {
            c?.let { if (++it.tries >= 5) codes.remove(email) }
            gotrue(403, "otp_expired", "Token has expired or is invalid")
        }
        codes.remove(email)
        // The account is created here, on the first verified code; in GoTrue, /otp with its
        // default create_user already creates the user when the code is sent.
        val user = userByEmail(email) ?: User(uuid(), email).also { users[it.id] = it; store.adoptSeeded(it) }
        return session(user)
    }

    fun refresh(token: String): JsonObject {
        // A refresh token works only once, so a second use fails straight away, whereas GoTrue
        // still accepts a reuse within its short reuse interval.
        val userId = refresh.remove(token) ?: gotrue(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        // This also drops the access token issued with that refresh token, so it stops working at
        // once; in GoTrue an access token is a signed JWT that stays valid until its exp even
        // after a refresh.
        access.entries.removeIf { it.value.refresh == token }
        return session(users[userId] ?: gotrue(400, "user_not_found", "User not found"))
    }

    fun logout(bearer: String?) {
        val a = access[bearer ?: gotrue(401, "no_authorization", "This endpoint requires a Bearer token")]
            ?: gotrue(401, "bad_jwt", "invalid JWT: unable to parse or verify signature")
        // scope=global: every session of this user ends
        refresh.entries.removeIf { it.value == a.userId }
        access.entries.removeIf { it.value.userId == a.userId }
    }

    fun userJson(u: User): JsonObject = jo(
        "id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
        "email_confirmed_at" to iso(u.createdAt), "created_at" to iso(u.createdAt),
        "app_metadata" to jo("provider" to "email", "providers" to u.providers),
        "user_metadata" to jo("full_name" to listOfNotNull(u.firstName, u.lastName).joinToString(" ").ifBlank { null }),
    )

    private fun session(u: User): JsonObject {
        val exp = now().plusSeconds(accessSeconds)
        val r = token(18)
        val a = jwt(u, exp.epochSecond)
        refresh[r] = u.id
        access[a] = Access(u.id, exp, r)
        return jo("access_token" to a, "token_type" to "bearer", "expires_in" to accessSeconds,
            "expires_at" to exp.epochSecond, "refresh_token" to r, "user" to userJson(u))
    }

    /** An HS256 JWT like GoTrue's (the server itself only looks tokens up). */
    private fun jwt(u: User, exp: Long): String {
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(jo("sub" to u.id, "email" to u.email, "aud" to "authenticated", "role" to "authenticated",
            "exp" to exp, "iat" to now().epochSecond, "session_id" to uuid()).toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return "$head.$body." + enc.encodeToString(mac.doFinal("$head.$body".toByteArray()))
    }

    companion object {
        val EMAIL = Regex("^[^\\s@]{1,64}@[^\\s@]{1,190}\\.[^\\s@]{2,24}$")
        fun err(status: Int, code: String, msg: String) =
            jo("code" to status, "error_code" to code, "msg" to msg, "error" to code, "error_description" to msg)
        fun gotrue(status: Int, code: String, msg: String): Nothing = throw ApiFail(status, code, msg, body = err(status, code, msg))
    }
}

fun authRoutes(r: Router, store: Store) {
    val auth = store.auth
    r.post("auth/v1/otp") { c -> auth.sendCode(c.str("email") ?: Auth.gotrue(400, "validation_failed", "email missing")); jo() }
    r.post("auth/v1/verify") { c ->
        val email = c.str("email") ?: Auth.gotrue(400, "validation_failed", "email missing")
        auth.verify(email, c.str("token") ?: Auth.gotrue(400, "validation_failed", "token missing"))
    }
    r.post("auth/v1/token") { c ->
        when (c.q("grant_type")) {
            "refresh_token" -> auth.refresh(c.str("refresh_token") ?: Auth.gotrue(400, "validation_failed", "refresh_token missing"))
            "id_token" -> Auth.gotrue(400, "provider_disabled", "Provider (issuer \"${c.str("provider")}\") is not enabled")
            else -> Auth.gotrue(400, "unsupported_grant_type", "unsupported_grant_type")
        }
    }
    r.post("auth/v1/logout") { c -> auth.logout(c.bearer); null }
    r.get("auth/v1/user") { c -> auth.userJson(auth.userFor(c.bearer) ?: Auth.gotrue(401, "bad_jwt", "invalid JWT")) }
}
