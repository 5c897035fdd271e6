/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * The terminal result a presented sheet delivers to its PaymentSheetResultCallback.
 */
package com.stripe.android.paymentsheet

/** How a presented sheet ended. */
sealed interface PaymentSheetResult {
    /** Paid. The stand-in answers this only when a test has set [PaymentSheetStandIn.paid]. */
    data object Completed : PaymentSheetResult

    /** The buyer left the sheet without paying. */
    data object Canceled : PaymentSheetResult

    /** Not paid because of [error]. */
    data class Failed(val error: Throwable) : PaymentSheetResult
}
