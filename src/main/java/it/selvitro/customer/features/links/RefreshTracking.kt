/*
 * Delegates to the model's refreshTracking, suspending until it finishes.
 */
package it.selvitro.customer.features.links

private suspend fun LinkFlowModel.refreshTrackingAction() {
    refreshTracking()
}
