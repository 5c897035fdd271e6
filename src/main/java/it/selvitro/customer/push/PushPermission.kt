/*
 * Decides when the notification-permission prompt may appear and wires that decision into Compose.
 * shouldAskPush is a pure gate over three inputs: whether the permission is needed, the per-run
 * flag on CustomerPush, and the persisted sign-in flag. rememberPushPermissionAsk reads those
 * values live each time it is called. It sets the flags before launching the system prompt, so it
 * relies on shouldAskPush having checked them first.
 */
package it.selvitro.customer.push

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import it.selvitro.customer.app.KeyValueStore

/** The persisted flag (KeyValueStore) that makes the sign-in ask one-shot per install. */
const val PUSH_ASKED_AT_SIGN_IN = "push.askedAtSignIn"

/**
 * Ask at moments, never if the grant is already held; the sign-in ask only once per install,
 * a tender ask re-eligible. The session flag on [CustomerPush] limits asks to one per app run.
 */

/** True iff this moment may prompt, given the facts the UI read off the world. */
fun shouldAskPush(
    moment: PushAskMoment,
    needsPermission: Boolean,
    askedThisRun: Boolean,
    prefs: KeyValueStore,
): Boolean {
    if (!needsPermission || askedThisRun) return false // held already, or already asked this run
    return when (moment) {
        // SIGN_IN is allowed until the persisted flag is set. TENDER ignores that flag, so a
        // tender flow can prompt again in a later run.
        PushAskMoment.SIGN_IN -> !prefs.getBoolean(PUSH_ASKED_AT_SIGN_IN)
        PushAskMoment.TENDER -> true
    }
}

/**
 * Returns an `ask(moment)` callback for a surface: on invocation it runs the [shouldAskPush]
 * gate against the live facts, marks the run's token (+ the sign-in persisted flag), and fires
 * the system prompt. `rememberLauncherForActivityResult` must live in Compose, hence this seam.
 */
@Composable
fun rememberPushPermissionAsk(prefs: KeyValueStore): (PushAskMoment) -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* the grant result is not used */ }
    // Keyed on launcher and prefs, so the callback is rebuilt if either changes. context is
    // captured from the composition that built it.
    return remember(launcher, prefs) {
        { moment ->
            if (shouldAskPush(moment, CustomerPush.needsPermission(context), CustomerPush.askedThisRun, prefs)) {
                // Both flags are set before launching, so a second call in the same run is refused
                // even before the permission result comes back.
                CustomerPush.askedThisRun = true
                if (moment == PushAskMoment.SIGN_IN) prefs.putBoolean(PUSH_ASKED_AT_SIGN_IN, true)
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
