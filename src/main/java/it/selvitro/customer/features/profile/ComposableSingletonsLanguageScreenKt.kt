/*
 * Holds one shared composable that draws nothing but takes up SwitchDefaults.IconSize, filling an
 * icon slot while keeping that slot's size.
 */
package it.selvitro.customer.features.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object `ComposableSingletons$LanguageScreenKt` {
  /**
   * Empty space the size of a switch icon.
   */
  internal val lambdaMinus209605603: @Composable () -> Unit = {
    Spacer(modifier = Modifier.size(SwitchDefaults.IconSize))
  }
}
