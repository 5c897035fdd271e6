/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * The payment method the stand-in sheet hands to CreateIntentCallback: only its type, taken from
 * the intent configuration's paymentMethodTypes. No card data exists in the stand-in.
 */
package com.stripe.android.model

/** A payment method of the given [type] (for example "card"). */
data class PaymentMethod(val type: String?)
