/*
 * Runs the given suspend block once, in the caller's coroutine.
 */
package it.selvitro.customer.features.product

/** Coroutine body launched when a request is sent: runs the send block. */
internal suspend fun startSend(
    block: suspend () -> Unit,
) {
    block()
}
