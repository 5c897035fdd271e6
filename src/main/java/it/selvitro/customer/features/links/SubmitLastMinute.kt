/*
 * Forwards to the model's submitLastMinute, suspending the caller until it returns.
 */
package it.selvitro.customer.features.links

internal suspend fun LinkFlowModel.submitLastMinuteAction() {
    submitLastMinute()
}
