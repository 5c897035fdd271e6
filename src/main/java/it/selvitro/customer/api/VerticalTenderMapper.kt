/*
 * Wraps the companion's mapVerticalTender as a plain function value that takes a status, an error
 * code and optional Retry-After text.
 */
package it.selvitro.customer.api

/**
 * Maps a vertical tender failure (HTTP status + code) to an [ApiError] via
 * [AccountApi.Companion.mapVerticalTender].
 */
internal class VerticalTenderMapper(
    private val companion: AccountApi.Companion,
) : (Int, String, String?) -> ApiError {
    override fun invoke(status: Int, code: String, retryAfter: String?): ApiError =
        companion.mapVerticalTender(status, code, retryAfter)
}
