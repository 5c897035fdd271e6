/*
 * A suspending step that delegates only to AddBookingModel.confirm.
 */
package it.selvitro.customer.features.lookup

/** Runs the model's confirm step; the result is discarded. */
internal suspend fun confirmPhoneStep(model: AddBookingModel) {
    model.confirm()
}
