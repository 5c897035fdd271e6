/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * Only the constructor that DefaultPaymentOptionFactory_Factory.java (a first-commit Dagger
 * factory) calls, in its argument order: icon loader, card art loader, context.
 */
package com.stripe.android.paymentsheet.model

import android.content.Context
import com.stripe.android.paymentsheet.PaymentOptionCardArtDrawableLoader

/** Makes payment options from its three dependencies. */
class DefaultPaymentOptionFactory(
    private val iconLoader: PaymentSelection.IconLoader,
    private val cardArtDrawableLoader: PaymentOptionCardArtDrawableLoader,
    private val context: Context,
)
