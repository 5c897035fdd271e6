/*
 * Wraps one coordinator call in a suspending object that can be invoked directly, passing the
 * router on each invocation.
 */
package it.selvitro.customer.features.auth

import it.selvitro.customer.app.AppRouter

// Completes the post-sign-in flow through the app router.
internal class FinishSignIn(
    private val coordinator: PostSignInCoordinator,
    private val router: AppRouter,
) {
    suspend operator fun invoke() {
        coordinator.finish(router)
    }
}
