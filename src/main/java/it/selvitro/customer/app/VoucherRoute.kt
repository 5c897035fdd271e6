package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/**
 * Destinazione di navigazione tipata della schermata voucher.
 */
@Serializable
data class VoucherRoute(val ref: String, val leg: String? = null)
