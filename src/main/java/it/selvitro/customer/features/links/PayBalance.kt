/*
 * Forwards to payBalance on the flow model, suspending the caller meanwhile.
 */
package it.selvitro.customer.features.links

internal suspend fun LinkFlowModel.payBalanceAction() {
    payBalance()
}
