/*
 * Coarse device location from Android's LocationManager: the freshest last-known fix of the
 * enabled providers, else one current fix from the network provider. Without the coarse location
 * permission, or with no fix, the answer is null.
 */
package it.selvitro.customer.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** [CoarseLocator] over the system location service. */
class AndroidCoarseLocator(context: Context) : CoarseLocator {
    private val app = context.applicationContext

    override suspend fun coarse(): Pair<Double, Double>? {
        val granted = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val manager = app.getSystemService(LocationManager::class.java) ?: return null
        val enabled = manager.getProviders(true)
        @Suppress("MissingPermission") // checked above
        val last = enabled.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        val fix = last ?: LocationManager.NETWORK_PROVIDER.takeIf { it in enabled }?.let { current(manager, it) }
        return fix?.let { it.latitude to it.longitude }
    }

    /** One current fix from [provider], or null when none arrives within [FIX_TIMEOUT_MS]. */
    @Suppress("MissingPermission") // the caller checked the permission
    private suspend fun current(manager: LocationManager, provider: String): Location? =
        withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { cont ->
                val signal = CancellationSignal()
                cont.invokeOnCancellation { signal.cancel() }
                LocationManagerCompat.getCurrentLocation(
                    manager,
                    provider,
                    signal,
                    ContextCompat.getMainExecutor(app),
                ) { location -> cont.resume(location) }
            }
        }

    private companion object {
        const val FIX_TIMEOUT_MS = 10_000L
    }
}
