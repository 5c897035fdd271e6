/*
 * Sealed, so callers can match every case exhaustively, and an Exception, so the cases can be
 * thrown from suspend calls.
 */
package it.selvitro.customer.api

/** Typed API errors. */
sealed class ApiError : Exception() {
    data object Unauthorized : ApiError()

    data class Forbidden(val code: String) : ApiError()

    data object NotFound : ApiError()

    data object Offline : ApiError()

    data class BadRequest(val code: String) : ApiError()

    data class Conflict(val code: String) : ApiError()

    data class Unavailable(val code: String) : ApiError()

    /**
     * retryAfter is an Int here, unlike the nullable String Retry-After value that the mapper
     * receives.
     */
    data class RateLimited(val retryAfter: Int) : ApiError()

    data class Server(val status: Int) : ApiError()

    data object Decoding : ApiError()
}
