/*
 * Holds one shared empty composable with a row receiver, for empty row-scoped slots.
 */
package it.selvitro.customer.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SubScreenBarKt` {
  internal val `lambda$-1465776015`: @Composable (RowScope.() -> Unit) = {}
}
