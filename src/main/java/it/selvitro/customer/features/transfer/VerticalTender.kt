/*
 * Builds the JSON body for a vertical tender request and turns request failures into string
 * resources for display. body assembles the wire fields, routeMissing is true for a NotFound error
 * or a Server error with status 405 or 501, and errorRes picks the message for every other
 * failure. GONE is checked before any reason lookup, so a closed activity always gets the closed
 * message.
 */
package it.selvitro.customer.features.transfer

import androidx.annotation.StringRes
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Vertical-offer request body and error mapping, shared by the request
 * sheet and the [VerticalTenderButton] CTA.
 */
object VerticalTender {
    /** Conflict code prefix for "this live activity has been taken/closed". */
    const val GONE = "vertical_gone"

    /** Fixed version stamp of the terms accepted with the request. */
    const val TERMS_VERSION: String = "2026-06-27"

    fun body(
        kind: TenderKind,
        item: kotlinx.serialization.json.JsonObject,
        guestName: String,
        guestPhone: String,
        note: String? = null,
    ): kotlinx.serialization.json.JsonObject = buildJsonObject {
        put("kind", kind.wire)
        put("item", item)
        // Only the guest name is trimmed; the phone is sent exactly as given.
        put("guestName", guestName.trim())
        put("guestPhone", guestPhone)
        put("termsVersion", TERMS_VERSION)
        // A null, empty or whitespace-only note leaves out the key entirely instead of sending an
        // empty string; for example, "  hi " is sent as "hi".
        note?.trim()?.takeIf { it.isNotEmpty() }?.let { put("note", it) }
    }

    /**
     * Other server statuses, such as 500, return false here and are left to errorRes.
     */
    fun routeMissing(error: Throwable): Boolean = error is ApiError.NotFound ||
        (error is ApiError.Server && (error.status == 405 || error.status == 501))

    @StringRes
    fun errorRes(error: Throwable): Int = when (error) {
        is ApiError.Conflict -> when {
            // Because this prefix is matched first, a code that starts with GONE and also ends in
            // ":too_close" still maps to the closed message.
            error.code.startsWith(GONE) -> R.string.transferlive_live_closed
            // The specific reason follows the last ':' in the conflict code.
            else -> when (error.code.substringAfterLast(':')) {
                "too_close" -> R.string.garavert_err_too_close
                "outside_zone" -> R.string.garavert_err_outside_zone
                "no_operators" -> R.string.garavert_err_no_operators
                else -> R.string.transferlive_err_generic
            }
        }
        is ApiError.BadRequest -> when (error.code) {
            "invalid_guest" -> R.string.tours_short_err_phone
            else -> R.string.transferlive_err_generic
        }
        // Offline gets its own connectivity message. Every other failure, including throwables
        // that are not ApiError, falls to the generic text below.
        ApiError.Offline -> R.string.system_offline_check
        else -> R.string.transferlive_err_generic
    }
}
