/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * Only the type that DefaultPaymentOptionFactory_Factory.java (a first-commit Dagger factory)
 * names; it has no members because the factory uses none.
 */
package com.stripe.android.paymentsheet

/** Loader of card art for payment options; a dependency of DefaultPaymentOptionFactory. */
class PaymentOptionCardArtDrawableLoader
