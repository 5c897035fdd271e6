/*
 * Pays by the balance's request id and hands the returned payment and guest token to finish; it
 * sets no stage itself.
 */
package it.selvitro.customer.features.links

import it.selvitro.customer.api.BalanceInfo
import it.selvitro.customer.api.LinksApi

/** Pay the open balance and finish with the returned payment setup. */
internal suspend fun LinkFlowModel.payBalance(api: LinksApi, b: BalanceInfo) {
    val result = api.payBalance(b.requestId, isSignedIn())
    finish(result.payment, result.guestToken)
}
