/*
 * Moves the flow to a stage from the extension files that change it through a call rather than
 * an assignment.
 */
package it.selvitro.customer.features.links

/** Show [next] as the current stage. */
internal fun LinkFlowModel.setStage(next: LinkStage) {
    stage = next
}
