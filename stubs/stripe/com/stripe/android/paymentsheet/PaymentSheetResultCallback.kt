/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * Receives a presented sheet's result, always on the main thread.
 */
package com.stripe.android.paymentsheet

/** Called once per presentation with its [PaymentSheetResult]. */
fun interface PaymentSheetResultCallback {
    fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult)
}
