/*
 * Runs the model's start, exactly as the outcome-top entry point does.
 */
package it.selvitro.customer.features.links

internal suspend fun LinkFlowModel.startFlowFromOutcomeButton() {
    start()
}
