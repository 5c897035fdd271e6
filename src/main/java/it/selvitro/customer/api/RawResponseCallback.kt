/*
 * Bridges OkHttp's asynchronous callback to a suspended coroutine by packing the status code,
 * Retry-After header and body text into an AccountApi.Raw.
 */
package it.selvitro.customer.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Completes [continuation] with the raw status/body, or fails on a transport error. */
class RawResponseCallback(
    private val continuation: CancellableContinuation<AccountApi.Raw>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val out =
            try {
                // use closes the response even if reading the body throws, and a missing body
                // becomes an empty string.
                response.use { r ->
                    AccountApi.Raw(
                        r.code,
                        r.header("Retry-After"),
                        r.body?.string().orEmpty(),
                    )
                }
            } catch (e: IOException) {
                // A body read failure is reported like a transport failure, and the return keeps
                // the resume below from running a second time.
                if (continuation.isActive) continuation.resumeWithException(e)
                return
            }
        // Every resume checks isActive, so a continuation that was already cancelled is not
        // resumed.
        if (continuation.isActive) continuation.resume(out)
    }
}
