package it.selvitro.customer.payments

/**
 * Terminal result of a payment-sheet interaction, free of any SDK type.
 */
sealed interface PaymentOutcome {
  /** Payment succeeded. */
  data object Completed : PaymentOutcome

  /** Buyer dismissed the sheet / cancelled mid-payment. */
  data object Canceled : PaymentOutcome

  /** Payment failed, with an optional [message]. */
  data class Failed(val message: String?) : PaymentOutcome
}
