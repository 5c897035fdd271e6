/*
 * Holds shared composable lambdas, each stored once and reused: a stacked brand mark at 28 dp
 * drawn in a row scope, a white WhatsApp glyph, a Google glyph, and a white 20 dp outlined mail
 * icon with no content description.
 */
package it.selvitro.customer.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$DesignGalleryKt` {
  internal val `lambda$1781841104`: @Composable (RowScope.() -> Unit) = {
    BkCustomerBrand(layout = BrandLayout.Stacked, size = 28.dp)
  }

  internal val `lambda$832878613`: @Composable (() -> Unit) = {
    WhatsAppGlyph(tint = Color.White)
  }

  internal val `lambda$1267216972`: @Composable (() -> Unit) = {
    GoogleGlyph()
  }

  internal val `lambda$1845983117`: @Composable (() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Mail,
      contentDescription = null,
      modifier = Modifier.`size`(20.dp),
      tint = Color.White,
    )
  }
}
