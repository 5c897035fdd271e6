/*
 * Captures a profile and claimable trips at construction and forwards both unchanged to
 * coordinator.phoneVerified when invoked.
 */
package it.selvitro.customer.features.auth

import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.api.TripSummary

import kotlinx.coroutines.CoroutineScope

// Hands the verified phone step to the coordinator through onMain.
internal class PhoneVerifiedOnMain(
    private val coordinator: PostSignInCoordinator,
    private val profile: TravelerProfile,
    private val claimable: List<TripSummary>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The coordinator call runs inside the onMain lambda rather than directly in invoke.
        onMain {
            coordinator.phoneVerified(profile, claimable)
        }
    }
}
