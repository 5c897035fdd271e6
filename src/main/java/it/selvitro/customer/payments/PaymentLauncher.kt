/*
 * Turns a booking reference into a DepositFlowResult behind one suspend call.
 */
package it.selvitro.customer.payments

/** Drives the advance-deposit payment flow for an existing booking. */
interface PaymentLauncher {
  suspend fun run(ref: String): DepositFlowResult
}
