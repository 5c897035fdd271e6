/*
 * Resubmits the email held in a Compose MutableState and returns the coordinator's nullable
 * ApiError.
 */
package it.selvitro.customer.features.auth

import androidx.compose.runtime.MutableState

import it.selvitro.customer.api.ApiError

internal class SendEmailFailureCallback(
    private val coordinator: PostSignInCoordinator,
    private val emailState: MutableState<String>,
) {
    suspend operator fun invoke(): ApiError? {
        // Read on each invoke, so the most recently edited value is the one sent.
        val email = emailState.value
        return coordinator.submitEmail(email)
    }
}
