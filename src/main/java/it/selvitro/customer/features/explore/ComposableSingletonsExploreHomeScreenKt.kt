/*
 * Holds one shared list item lambda that shows the offline banner, kept in a singleton field and
 * reused across recompositions.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import it.selvitro.customer.features.system.OfflineBanner

internal object ComposableSingletonsExploreHomeScreenKt {
  @JvmField
  internal var lambda1358044296: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    OfflineBanner()
  }
}
