/*
 * A suspending step that delegates only to AddBookingModel.check.
 */
package it.selvitro.customer.features.lookup

/** Runs the booking check on [model]; the result is discarded. */
internal suspend fun checkBookingStep2(model: AddBookingModel) {
    model.check()
}
