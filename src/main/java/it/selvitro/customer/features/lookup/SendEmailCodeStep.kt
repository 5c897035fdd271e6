package it.selvitro.customer.features.lookup

import it.selvitro.customer.api.ApiError

/** Sends the email verification code and returns the model's error, if any. */
internal suspend fun sendEmailCodeStep(model: AddBookingModel): ApiError? = model.sendEmailCode()
