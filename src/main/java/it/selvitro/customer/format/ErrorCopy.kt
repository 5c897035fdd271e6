/*
 * Maps each ApiError case to the HTTP status shown to the customer. When a status exists, it is
 * formatted together with the moment of the error into a localized line. The when has no else, so
 * a new ApiError case stops compilation here until it is mapped.
 */
package it.selvitro.customer.format

import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.app.Strings
import java.time.Instant

/** The small line under an API error banner: the HTTP status the customer sees plus the time
 *  (Rome), omitted for network and decoding failures, which carry no status. */
object ErrorCopy {
    /** The HTTP code shown for an error, or null when there is none to show. A non-positive
     *  server status is not a real code and is not shown. */
    fun shownStatus(error: ApiError): Int? = when (error) {
        is ApiError.Server -> error.status.takeIf { it > 0 }
        // Cases without data are matched as objects, the others with is.
        ApiError.NotFound -> 404
        is ApiError.BadRequest -> 400
        is ApiError.RateLimited -> 429
        ApiError.Unauthorized -> 401
        is ApiError.Forbidden -> 403
        is ApiError.Conflict -> 409
        is ApiError.Unavailable -> 503
        // These give null, so codeLine also returns null and no line is shown.
        ApiError.Offline, ApiError.Decoding -> null
    }

    /** The status and date time (Rome) for a shown code; null when no status is shown. */
    fun codeLine(error: ApiError, at: Instant, strings: Strings): String? =
        shownStatus(error)?.let {
            // The status becomes text, and the time uses the Rome zone whatever the device
            // timezone.
            strings.get(
                R.string.system_error_code,
                it.toString(),
                DateLabels.weekdayDayMonthTime(at, strings.language),
            )
        }
}
