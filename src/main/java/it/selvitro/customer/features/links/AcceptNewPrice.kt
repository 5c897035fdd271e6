/*
 * Accepts the repriced total; the stage must be LinkStage.Repriced, otherwise the cast throws
 * ClassCastException.
 */
package it.selvitro.customer.features.links

internal suspend fun LinkFlowModel.acceptRepricedStageAction(stage: LinkStage) {
    acceptNewPrice((stage as LinkStage.Repriced).newTotal)
}
