/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * The sheet calls this, in a coroutine on the main thread, when it needs the PaymentIntent's
 * client secret for the payment being confirmed.
 */
package com.stripe.android.paymentsheet

import com.stripe.android.model.PaymentMethod

/** Supplies the PaymentIntent for [paymentMethod]; answered with a [CreateIntentResult]. */
fun interface CreateIntentCallback {
    suspend fun onCreateIntent(
        paymentMethod: PaymentMethod,
        shouldSavePaymentMethod: Boolean,
    ): CreateIntentResult
}
