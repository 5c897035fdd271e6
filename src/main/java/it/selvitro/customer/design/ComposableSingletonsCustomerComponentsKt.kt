/*
 * Holds one shared empty composable lambda for use as a no-op slot.
 */
package it.selvitro.customer.design

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$CustomerComponentsKt` {
  internal val `lambda$1659878831`: @Composable (() -> Unit) = {}
}
