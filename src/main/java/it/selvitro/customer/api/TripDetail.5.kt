/*
 * Serializable model of a trip's payment state: TripDetail holds a private Payment, which may nest
 * a DepositDue.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

// Trip details; Payment holds the amounts, the balance method and any deposit that is still due.
@Serializable
data class TripDetail(
    private val payment: Payment,
) {
    /**
     * Every field has a default, so JSON missing a key decodes to null, or false for paidInFull.
     */
    @Serializable
    data class Payment(
        val total: Double? = null,
        val paid: Double? = null,
        val balance: Double? = null,
        val balanceMethod: String? = null,
        val paidInFull: Boolean = false,
        val depositDue: DepositDue? = null,
    ) {
        /**
         * expiresAt stays a raw string, with no date parsing here.
         */
        @Serializable
        data class DepositDue(
            val amount: Double? = null,
            val expiresAt: String? = null,
        )
    }
}
