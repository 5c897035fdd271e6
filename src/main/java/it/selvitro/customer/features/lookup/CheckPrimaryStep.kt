/*
 * Does the same as checkBookingStep2: a single call to AddBookingModel.check.
 */
package it.selvitro.customer.features.lookup

/** Runs the booking check on [model]; the result is discarded. */
internal suspend fun checkPrimaryStep(model: AddBookingModel) {
    model.check()
}
