/*
 * Delegates entirely to the caller-supplied callback, always passing the fixed TENDER moment.
 */
package it.selvitro.customer.app

import it.selvitro.customer.push.PushAskMoment

/** Chiede il permesso di notifica nel momento TENDER. */
suspend fun askPushTenderEffect(askPush: (PushAskMoment) -> Unit) {
    askPush(PushAskMoment.TENDER)
}
