/*
 * Holds one trip's serializable detail: a required summary, optional sections, and addon and
 * detail rows decoded through LossyRigheCorsa.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Every field except summary has a default, so input without those keys still decodes, as null or
 * an empty list.
 */
@Serializable
data class TripDetail(
    val summary: TripSummary,
    val operator: TripOperator? = null,
    val chat: Chat? = null,
    val people: People? = null,
    val payment: Payment? = null,
    val policy: Policy? = null,
    val voucher: VoucherState? = null,
    val transfer: Transfer? = null,
    val tour: Tour? = null,          // escursioni
    val boat: Boat? = null,          // charter / escursioni boat
    @Serializable(with = LossyRigheCorsa::class)
    val addons: List<RigaCorsa> = emptyList(),
    @Serializable(with = LossyRigheCorsa::class)
    val details: List<RigaCorsa> = emptyList(),
) {
    // Se le righe sono vuote, si usano quelle del transfer.
    fun getAddonRows(): List<RigaCorsa> = addons.ifEmpty { transfer?.addons.orEmpty() }
    /**
     * Own details win whenever non-empty. If details are empty and transfer is null, the result is
     * an empty list.
     */
    fun getDetailRows(): List<RigaCorsa> = details.ifEmpty { transfer?.details.orEmpty() }
}
