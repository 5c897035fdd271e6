/*
 * Holds a Compose-observable offline flag that connectivity callbacks drive through update unless
 * pin has frozen it. Release is the only way back to automatic mode. Only isOffline is snapshot
 * state, so changing pinned alone never triggers recomposition.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Offline state with a manual override. Auto-follows connectivity through [update] until a
 * verdict is pinned with [pin]; while pinned, connectivity events are ignored. [release] drops
 * the pin and re-applies the given connectivity verdict.
 */
class Reachability {
    /** True while a [pin] is active and connectivity events must not flip the state. */
    private var pinned: Boolean = false

    /** The current offline verdict. */
    var isOffline: Boolean by mutableStateOf(false)
        /**
         * Only update and pin write it, so outside callers cannot get past a pin.
         */
        private set

    /** A connectivity event — ignored while a [pin] is active. */
    fun update(hasInternet: Boolean) {
        if (!pinned) isOffline = countsAsOffline(hasInternet)
    }

    /** Forces the offline verdict and keeps it until [release]. */
    fun pin(offline: Boolean) {
        pinned = true
        // Any verdict is accepted; pin(false) shows online even with no connection.
        isOffline = offline
    }

    /** Drops the pin so the connectivity verdict wins again, and applies [hasInternet] now. */
    fun release(hasInternet: Boolean) {
        pinned = false
        // The pin must be cleared first or update would ignore the verdict; release(false) after
        // pin(false) sets isOffline to true.
        update(hasInternet)
    }

    companion object {
        /** Whether a connectivity verdict counts as offline. */
        fun countsAsOffline(hasInternet: Boolean): Boolean = !hasInternet
    }
}
