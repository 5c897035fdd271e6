/*
 * A suspending object that can be invoked directly, whose nullable ApiError result comes straight
 * from the coordinator.
 */
package it.selvitro.customer.features.auth

import it.selvitro.customer.api.ApiError

// Re-submits the email of the current VerifyEmail step.
internal class SubmitEmail(
    private val coordinator: PostSignInCoordinator,
    private val step: PostSignInCoordinator.Step,
) {
    suspend operator fun invoke(): ApiError? {
        // Throws ClassCastException unless the step is VerifyEmail.
        return coordinator.submitEmail((step as PostSignInCoordinator.Step.VerifyEmail).email)
    }
}
