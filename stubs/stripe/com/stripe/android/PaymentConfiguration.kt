/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * Written from the app's calls only (payments/StripePaymentPresenter.kt); no billing is done.
 * PaymentConfiguration keeps the publishable key the app hands over; the stand-in PaymentSheet
 * refuses to present without it, as the SDK does.
 */
package com.stripe.android

import android.content.Context

/**
 * Holds the publishable key given to [init] for the stand-in PaymentSheet.
 */
object PaymentConfiguration {
    /** The key of the last [init]; null until the app has called it. */
    @Volatile
    internal var publishableKey: String? = null
        private set

    /** Records [publishableKey]; [context] is taken as the SDK takes it and is not kept. */
    fun init(context: Context, publishableKey: String) {
        this.publishableKey = publishableKey
    }
}
