/*
 * Models the four ways payment can end: Paid and Pending may carry a reference, Failed a message.
 */
package it.selvitro.customer.features.transfer

/** Outcome of the transfer payment step. */
sealed interface TransferPayResult {
  data class Paid(val ref: String?) : TransferPayResult
  data class Pending(val ref: String?) : TransferPayResult
  data object Canceled : TransferPayResult
  data class Failed(val message: String?) : TransferPayResult
}
