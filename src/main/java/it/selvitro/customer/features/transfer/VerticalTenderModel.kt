/*
 * Runs a vertical tender start for a view and keeps its outcome in Compose state. start refuses
 * re-entry and a known-missing route, marks busy, and sends the body built by VerticalTender.body.
 * A failure becomes either the route flag or a localized error. The route flag sits in the
 * companion, so every instance of any kind shares it, and a miss seen by one hides them all.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TransferLiveCalls
import it.selvitro.customer.app.Strings
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/** The view-side half of [VerticalTender] for a business vertical page. Holds the
 *  [busy] / [error] state, the once-per-process [available] gate for a missing route, and
 *  the start call, which returns a job id on success. Every text is resolved through the
 *  caller's [Strings]. */
class VerticalTenderModel(val kind: TenderKind) {
    /**
     * Only start writes this. It sets it before the call and clears it in finally, so it returns
     * to false even when the call throws.
     */
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)

    /** The offer entry point for this vertical — false once its route has gone missing in
     *  this process. */
    val available: Boolean get() = !routeMissing

    /**
     * Starts the tender and returns its job id, or null when it didn't start (re-entry,
     * gone route, or a failed call). A missing route disables the feature for the process.
     */
    suspend fun start(
        calls: TransferLiveCalls,
        item: JsonObject,
        name: String,
        phone: String,
        note: String? = null,
        strings: Strings,
    ): String? {
        if (busy || routeMissing) return null
        busy = true
        error = null
        return try {
            calls.startVerticalTender(
                VerticalTender.body(kind, item, name, phone, note),
            ).jobId
        } catch (cancelled: CancellationException) {
            // Cancellation and Unauthorized are rethrown ahead of the generic catch, so the caller
            // gets them instead of an error text; the finally block still clears busy.
            throw cancelled
        } catch (unauthorized: ApiError.Unauthorized) {
            throw unauthorized
        } catch (failure: Exception) {
            if (VerticalTender.routeMissing(failure)) {
                routeMissing = true
            } else {
                error = strings.get(VerticalTender.errorRes(failure))
            }
            null
        } finally {
            busy = false
        }
    }

    companion object {
        /** Once-per-process: a missing start route on any vertical disables them all. */
        var routeMissing by mutableStateOf(false)
    }
}
