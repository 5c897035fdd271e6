/*
 * Runs the model's start, exactly as the outcome-button entry point does.
 */
package it.selvitro.customer.features.links

internal suspend fun LinkFlowModel.startFlowFromOutcomeTop() {
    start()
}
