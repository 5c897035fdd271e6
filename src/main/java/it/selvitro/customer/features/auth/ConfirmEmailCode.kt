/*
 * Bundles the coordinator, step and entered code into one suspending call that returns a nullable
 * ApiError.
 */
package it.selvitro.customer.features.auth

import it.selvitro.customer.api.ApiError

// Confirms the entered code for the email of the current VerifyEmail step.
internal class ConfirmEmailCode(
    private val coordinator: PostSignInCoordinator,
    private val step: PostSignInCoordinator.Step,
    private val code: String,
) {
    suspend operator fun invoke(): ApiError? {
        // The step must be VerifyEmail; any other step makes this cast throw ClassCastException.
        return coordinator.confirmEmail((step as PostSignInCoordinator.Step.VerifyEmail).email, code)
    }
}
