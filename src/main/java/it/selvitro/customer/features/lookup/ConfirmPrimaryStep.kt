/*
 * Does the same as the phone confirm step: a single call to AddBookingModel.confirm.
 */
package it.selvitro.customer.features.lookup

/** Runs the model's confirm step; the result is discarded. */
internal suspend fun confirmPrimaryStep(model: AddBookingModel) {
    model.confirm()
}
