/*
 * Holds fixed composable lambdas for the help and support screen: a WhatsApp glyph, phone, e-mail
 * and refresh icons, and a loading indicator for use inside a column. Each one is a stateless val,
 * created once with the object, so callers pass the same instance each time instead of building a
 * new lambda on every composition. The icons have a null contentDescription, which marks them as
 * decorative, so screen readers do not announce them. Only the loader has its own accessible
 * label.
 */
package it.selvitro.customer.features.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.WhatsAppGlyph

/**
 * None of these members take parameters, so their sizes and tints are fixed here, and changing one
 * changes it everywhere it is used.
 */
object `ComposableSingletons$HelpSupportScreenKt` {
  /**
   * WhatsApp glyph, 24dp, in the card colour.
   */
  internal val lambda1020865148: @Composable () -> Unit = {
    WhatsAppGlyph(24.dp, BkColor.card)
  }

  /**
   * Phone icon, 18dp, in azure.
   */
  internal val lambdaMinus190026984: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Phone,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = BkColor.azure,
    )
  }

  /**
   * E-mail icon, 19dp, in azure.
   */
  internal val lambdaMinus1119069617: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Email,
      contentDescription = null,
      modifier = Modifier.size(19.dp),
      tint = BkColor.azure,
    )
  }

  /**
   * Centered loading indicator for a card, described by the "loading" string.
   */
  internal val lambdaMinus2013188978: @Composable ColumnScope.() -> Unit = {
    val loading: String = stringResource(R.string.common_loading)
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 0.dp, vertical = BkCustomer.Spacing.xl),
      contentAlignment = Alignment.Center,
    ) {
      // The loading text is read with stringResource before the semantics block because that block
      // is not composable and cannot call stringResource itself. Setting it as contentDescription
      // gives the spinner a spoken label, since it shows no text.
      CircularProgressIndicator(
        modifier = Modifier.semantics { this.contentDescription = loading },
        color = BkColor.azure,
      )
    }
  }

  /**
   * Refresh icon, 17dp, in azure.
   */
  internal val lambdaMinus597115020: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Refresh,
      contentDescription = null,
      modifier = Modifier.size(17.dp),
      tint = BkColor.azure,
    )
  }
}
