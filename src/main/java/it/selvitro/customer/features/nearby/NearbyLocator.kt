/*
 * Drives the "locate me" flow as a small state machine over status. useMyLocation and the two
 * autostart entry points either call the injected ask callback or start locate, and the permission
 * result comes back through onPermission. locate sets LOCATING synchronously, then a coroutine in
 * the injected scope gets a coarse fix and asks the API for the nearest spot. That spot becomes
 * the GPS departure, or the flow ends in FAR or FAILED. The askedPermission flag on
 * graph.departure is shared by both autostart paths, so neither asks twice.
 */
package it.selvitro.customer.features.nearby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.NearCoords
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Departure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The “use my location” flow for the Nearby feature.
 *
 * Owns permission handling, the location fix and the autostart policy.
 *
 * Policy:
 *  - useMyLocation(): fix when permission is granted, otherwise ask.
 *  - onPermission(): GRANTED → fix. DENIED → status=DENIED.
 *  - autoStart(): fix only when nothing is chosen, and ask for the
 *    permission at most once.
 */
class NearbyLocator(
    private val graph: AppGraph,
    private val scope: CoroutineScope,
    private val hasPermission: () -> Boolean,
    private val ask: () -> Unit,
) {
    /**
     * Compose state, so readers recompose when it changes. IDLE also marks success, because
     * choosing a spot resets it to IDLE.
     */
    var status by mutableStateOf(LocateStatus.IDLE)
        internal set

    /** "Use my location" in the action column.
     *  Permission already granted: fix. Not granted: ask for it. */
    fun useMyLocation() {
        if (hasPermission()) locate() else ask()
    }

    /** Result of the system permission dialog. A GRANTED dialog fixes
     *  immediately. */
    internal fun onPermission(granted: Boolean) {
        if (granted) locate() else status = LocateStatus.DENIED
    }

    /**
     * Ask for the location permission if we have never asked; if it is
     * already granted and nothing is chosen yet, fix.
     */
    fun autoStartRentals() {
        // Unlike autoStart, an already chosen departure does not block the one-time permission
        // request. It only blocks the fix when permission is granted.
        if (status == LocateStatus.LOCATING) return
        if (!hasPermission() && !graph.departure.askedPermission) {
            // The flag is set before ask(), so the request counts as made even if the dialog is
            // dismissed.
            graph.departure.askedPermission = true
            ask()
        } else if (hasPermission() && graph.departure.current == null) {
            locate()
        }
    }

    /**
     * A chosen departure needs no fix, and an asked question never repeats
     * on its own.
     */
    fun autoStart() {
        if (graph.departure.current != null || status == LocateStatus.LOCATING) return
        when {
            hasPermission() -> locate()
            // Ask only once:
            !graph.departure.askedPermission -> {
                graph.departure.askedPermission = true
                ask()
            }
            else -> Unit
        }
    }

    private fun locate() {
        // Set before launching, so an autostart arriving meanwhile sees LOCATING and returns.
        status = LocateStatus.LOCATING
        scope.launch {
            // Coarse fix, validated and rounded, then resolved to the nearest
            // served place. Cancellation propagates; any other failure maps
            // to LocateStatus.FAILED.
            status = try {
                val c = graph.locator.coarse()
                if (c == null || !NearCoords.valid(c.first.toDouble(), c.second.toDouble())) {
                    LocateStatus.FAILED
                } else {
                    // A null from near means no served place nearby. It is reported as FAR, not
                    // FAILED.
                    val spot = graph.api.near(NearCoords.round2(c.first.toDouble()), NearCoords.round2(c.second.toDouble()))
                    if (spot == null) LocateStatus.FAR
                    else { graph.departure.choose(spot, Departure.Origin.GPS); LocateStatus.IDLE }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LocateStatus.FAILED
            }
        }
    }
}
