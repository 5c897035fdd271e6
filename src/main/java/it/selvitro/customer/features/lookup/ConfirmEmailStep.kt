package it.selvitro.customer.features.lookup

import it.selvitro.customer.api.ApiError

/** Confirms the entered email code and returns the model's error, if any. */
internal suspend fun confirmEmailStep(
    model: AddBookingModel,
    value: String,
): ApiError? = model.confirmEmailCode(value)
