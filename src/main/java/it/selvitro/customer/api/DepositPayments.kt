package it.selvitro.customer.api

/** Deposit payment operations. */
public interface DepositPayments {
    /** Creates a deposit intent for [ref]. */
    public suspend fun depositIntent(ref: String): DepositIntent

    /** Returns the Stripe intent string for the payment [paymentId]. */
    public suspend fun stripeIntent(paymentId: String): String;

    /** Current status of the payment [paymentId]. */
    public suspend fun paymentStatus(paymentId: String): PaymentStatus
}
