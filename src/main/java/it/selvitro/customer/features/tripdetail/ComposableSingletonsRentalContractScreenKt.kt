/*
 * Holds fixed composable content pieces kept as reusable values: a stacked brand mark, a white PDF
 * icon, an empty slot and an "OK" label.
 */
package it.selvitro.customer.features.tripdetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BrandLayout

object ComposableSingletonsRentalContractScreenKt {
  /**
   * Needs a RowScope receiver, so it can only be invoked from Row-scoped content; the brand mark
   * is stacked at 34 dp.
   */
  internal val lambda_496083200: @Composable RowScope.() -> Unit = {
    BkCustomerBrand(layout = BrandLayout.Stacked, size = 34.dp)
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it.
   */
  internal val lambda_2087166125: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.PictureAsPdf,
      contentDescription = null,
      modifier = Modifier.size(22.dp),
      tint = Color.White,
    )
  }

  // Renders nothing.
  internal val lambda_1402665714: @Composable () -> Unit = {}

  internal val lambda_1633678480: @Composable RowScope.() -> Unit = {
    Text("OK")
  }
}
