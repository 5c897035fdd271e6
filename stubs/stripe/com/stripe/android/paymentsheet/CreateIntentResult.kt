/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * The app's answer to CreateIntentCallback: the client secret, or the error that kept it from one.
 */
package com.stripe.android.paymentsheet

/** Result of [CreateIntentCallback.onCreateIntent]. */
sealed interface CreateIntentResult {
    /** The PaymentIntent was created; [clientSecret] identifies it. */
    data class Success(val clientSecret: String) : CreateIntentResult

    /** No PaymentIntent; the sheet reports [cause] as [PaymentSheetResult.Failed]. */
    data class Failure(val cause: Exception) : CreateIntentResult
}
