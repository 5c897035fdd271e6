package it.selvitro.customer.features.auth

import it.selvitro.customer.api.ApiError

/**
 * Runs [PostSignInCoordinator.claim] for the given booking refs and returns
 * the [ApiError] it reports.
 */
suspend fun claimFailure(
    coordinator: PostSignInCoordinator,
    refs: List<String>,
): ApiError? = coordinator.claim(refs)
