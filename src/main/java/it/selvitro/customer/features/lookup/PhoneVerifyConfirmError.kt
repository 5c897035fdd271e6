/*
 * Passes value to model.confirm and returns its ApiError result, which may be null.
 */
package it.selvitro.customer.features.lookup

import it.selvitro.customer.api.ApiError

internal suspend fun phoneVerifyConfirmError(model: PhoneVerifyModel, value: String): ApiError? =
    model.confirm(value)
