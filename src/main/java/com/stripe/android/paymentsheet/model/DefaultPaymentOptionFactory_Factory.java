/*
 * Supplies DefaultPaymentOptionFactory objects to Dagger dependency injection. The static create
 * method stores three providers. Each get call then reads every provider and passes the results to
 * newInstance, which calls the constructor directly.
 */
package com.stripe.android.paymentsheet.model;

import android.content.Context;

import com.stripe.android.paymentsheet.PaymentOptionCardArtDrawableLoader;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DefaultPaymentOptionFactory_Factory implements Factory<DefaultPaymentOptionFactory> {
  private final Provider<PaymentSelection.IconLoader> iconLoaderProvider;

  private final Provider<PaymentOptionCardArtDrawableLoader> cardArtDrawableLoaderProvider;

  private final Provider<Context> contextProvider;

  /**
   * The constructor is private, so instances can only come from create.
   */
  private DefaultPaymentOptionFactory_Factory(Provider<PaymentSelection.IconLoader> iconLoaderProvider,
      Provider<PaymentOptionCardArtDrawableLoader> cardArtDrawableLoaderProvider,
      Provider<Context> contextProvider) {
    this.iconLoaderProvider = iconLoaderProvider;
    this.cardArtDrawableLoaderProvider = cardArtDrawableLoaderProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DefaultPaymentOptionFactory get() {
    // The providers are queried on every call, so this class keeps no cached result. The argument
    // order (icon loader, card art loader, context) must match the constructor's parameter order.
    return newInstance(iconLoaderProvider.get(), cardArtDrawableLoaderProvider.get(), contextProvider.get());
  }

  public static DefaultPaymentOptionFactory_Factory create(
      Provider<PaymentSelection.IconLoader> iconLoaderProvider,
      Provider<PaymentOptionCardArtDrawableLoader> cardArtDrawableLoaderProvider,
      Provider<Context> contextProvider) {
    return new DefaultPaymentOptionFactory_Factory(iconLoaderProvider, cardArtDrawableLoaderProvider, contextProvider);
  }

  /**
   * Callers that already hold the three dependencies can use this to skip the providers.
   */
  public static DefaultPaymentOptionFactory newInstance(PaymentSelection.IconLoader iconLoader,
      PaymentOptionCardArtDrawableLoader cardArtDrawableLoader, Context context) {
    return new DefaultPaymentOptionFactory(iconLoader, cardArtDrawableLoader, context);
  }
}
