/*
 * Delegates to the model's refreshTracking, suspending until it finishes.
 */
package it.selvitro.customer.features.links

internal suspend fun LinkFlowModel.refreshTrackingAction() {
    refreshTracking()
}
