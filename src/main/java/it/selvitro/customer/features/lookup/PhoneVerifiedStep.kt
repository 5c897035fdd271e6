/*
 * A suspending step that passes the traveler profile and claimable trips unchanged to
 * PostSignInCoordinator.phoneVerified.
 */
package it.selvitro.customer.features.lookup

import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.features.auth.PostSignInCoordinator

/** Forwards the verified phone result to the post-sign-in coordinator. */
internal suspend fun phoneVerifiedStep(
    coordinator: PostSignInCoordinator,
    profile: TravelerProfile,
    claimable: List<TripSummary>,
) {
    // Returns only once the coordinator's phoneVerified call finishes.
    coordinator.phoneVerified(profile, claimable)
}
