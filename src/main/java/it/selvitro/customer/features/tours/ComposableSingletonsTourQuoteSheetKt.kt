/*
 * Supplies fixed composable content for a quote sheet: two azure text labels with a RowScope
 * receiver, suitable as button content, a plain title text, and a wrapper that places given inner
 * content in a padded box.
 */
package it.selvitro.customer.features.tours

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R

internal object `ComposableSingletons$TourQuoteSheetKt` {
  /**
   * Reads quote_go_trips through stringResource, so it follows the current locale.
   */
  internal val `lambda$-86317589`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.quote_go_trips), color = BkColor.azure)
    }

  internal val `lambda$-1222262035`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(id = R.string.common_ok), color = BkColor.azure)
    }

  /**
   * Has no receiver, unlike the RowScope labels, so it fits any plain composable slot.
   */
  internal val `lambda$-1509058574`: @Composable () -> Unit = {
      Text(text = stringResource(id = R.string.quote_sent_title))
    }

  // Wraps the inner field content in a vertically padded, start-aligned box.
  internal val `lambda$-1081873654`: @Composable (@Composable () -> Unit) -> Unit = { inner ->
      Box(
          modifier = Modifier.padding(vertical = 14.dp),
          contentAlignment = Alignment.CenterStart
      ) {
        // The wrapper must call inner exactly once. Without this call the box stays empty and the
        // wrapped field content never appears.
        inner()
      }
    }
}
