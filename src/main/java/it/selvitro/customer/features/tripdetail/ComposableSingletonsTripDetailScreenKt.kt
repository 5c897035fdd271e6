/*
 * Holds fixed composable content pieces kept as reusable values: a stacked brand mark for
 * Row-scoped slots, a white ticket icon and an azure chat icon.
 */
package it.selvitro.customer.features.tripdetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BrandLayout

object ComposableSingletonsTripDetailScreenKt {
  internal val lambda_1888429128: @Composable RowScope.() -> Unit = {
    BkCustomerBrand(layout = BrandLayout.Stacked, size = 34.dp)
  }

  /**
   * The ticket icon is 24 dp and white; a null contentDescription makes it decorative, so
   * accessibility services skip it.
   */
  internal val lambda_1848987260: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ConfirmationNumber,
      contentDescription = null,
      modifier = Modifier.size(24.dp),
      tint = Color.White,
    )
  }

  /**
   * Uses the auto-mirrored chat icon, so it flips horizontally in right-to-left layouts; it is
   * tinted BkColor.Azure2 at 22 dp.
   */
  internal val lambda_2121971653: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.Chat,
      contentDescription = null,
      modifier = Modifier.size(22.dp),
      tint = BkColor.Azure2,
    )
  }
}
