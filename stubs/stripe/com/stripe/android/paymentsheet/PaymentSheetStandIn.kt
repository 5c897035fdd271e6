/*
 * TEST-ONLY switch of the Stripe stand-in (this folder replaces Stripe's Android SDK, which no
 * registry here serves). No billing exists here, so a presented PaymentSheet answers unpaid:
 * PaymentSheetResult.Failed once the app has supplied the PaymentIntent. A test may set [paid] to
 * true from test code to have the sheet answer PaymentSheetResult.Completed instead, and must set
 * it back to false afterwards. App code never sets it.
 */
package com.stripe.android.paymentsheet

/**
 * The stand-in sheet's answer after a successful [CreateIntentCallback]: unpaid unless [paid].
 */
object PaymentSheetStandIn {
    /** Test-only: true makes the sheet answer [PaymentSheetResult.Completed]. Default false. */
    @JvmField
    @Volatile
    var paid: Boolean = false
}
