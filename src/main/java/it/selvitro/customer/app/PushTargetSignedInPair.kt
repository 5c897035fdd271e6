package it.selvitro.customer.app

import it.selvitro.customer.push.PushTarget

/** Unisce la destinazione della notifica e lo stato di autenticazione in una coppia. */
suspend fun pushTargetSignedInPair(target: PushTarget?, signedIn: Boolean): Pair<PushTarget?, Boolean> =
    target to signedIn
