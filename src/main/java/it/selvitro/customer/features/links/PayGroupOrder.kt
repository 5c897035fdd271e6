/*
 * Delegates straight to payGroupOrder on the model, suspending until it completes.
 */
package it.selvitro.customer.features.links

internal suspend fun LinkFlowModel.payGroupOrderAction() {
    payGroupOrder()
}
