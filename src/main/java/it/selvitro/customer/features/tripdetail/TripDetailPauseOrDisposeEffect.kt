/*
 * Serves as the cleanup result of a resume/pause lifecycle effect. Its callback runs on every
 * pause and on disposal, and does no work here.
 */
package it.selvitro.customer.features.tripdetail

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class TripDetailPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to do on pause or dispose.
    }
}
