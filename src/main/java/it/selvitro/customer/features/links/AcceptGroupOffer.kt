/*
 * Calls the model's acceptGroupOffer and suspends until that call returns.
 */
package it.selvitro.customer.features.links

internal suspend fun LinkFlowModel.acceptGroupOfferAction() {
    acceptGroupOffer()
}
