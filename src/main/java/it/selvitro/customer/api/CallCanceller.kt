/*
 * Cancellation handler that cancels the wrapped OkHttp call and ignores the cause it receives.
 */
package it.selvitro.customer.api

import okhttp3.Call

/** Cancels an in-flight OkHttp [Call] when the coroutine awaiting it is cancelled. */
internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
