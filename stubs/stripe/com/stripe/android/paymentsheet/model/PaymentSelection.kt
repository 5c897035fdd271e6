/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * Only the nested IconLoader type that DefaultPaymentOptionFactory_Factory.java (a first-commit
 * Dagger factory) names; neither has members because the factory uses none.
 */
package com.stripe.android.paymentsheet.model

/** A selected payment option. */
sealed class PaymentSelection {
    /** Loader of payment option icons; a dependency of [DefaultPaymentOptionFactory]. */
    class IconLoader
}
