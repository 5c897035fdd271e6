/*
 * Pays a group order by its payment group id and passes the returned payment and guest token to
 * finish.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.GroupOrder
import it.selvitro.customer.api.LinksApi

/** Pay a group order and continue with the returned payment setup. */
private suspend fun LinkFlowModel.payGroupOrder(api: LinksApi, order: GroupOrder) {
    val payment = api.payGroupOrder(order.paymentGroupId, isSignedIn())
    finish(payment.payment, payment.guestToken)
}
