/*
 * Holds ready-made composable lambdas that draw the fixed pieces of the privacy and legal screen:
 * brand and button content, the title and body of the "cleared" message, and the small leading
 * icons for its rows. Because each lambda is a val on an object, it is built once when the object
 * is first used, and every caller gets back that same instance. None of them takes parameters, so
 * all of their look is fixed here.
 */
package it.selvitro.customer.features.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BrandLayout
import it.selvitro.customer.design.ScalesGlyph
import it.selvitro.customer.design.CookieGlyph

// Shared composable lambdas used by the privacy & legal screen.
internal object `ComposableSingletons$PrivacyLegalScreenKt` {
  /**
   * The RowScope receiver means this can only be invoked from a Row-scoped slot; the brand is
   * drawn stacked at 28 dp.
   */
  val `lambda$-278964646`: @Composable RowScope.() -> Unit = {
    BkCustomerBrand(layout = BrandLayout.Stacked, size = 28.dp)
  }
  /**
   * Also RowScope-bound; the label text is resolved from resources at composition, so it follows
   * the current locale.
   */
  val `lambda$-2123364285`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok), color = BkColor.Azure)
  }
  val `lambda$-1210837302`: @Composable () -> Unit = {
    Text(stringResource(R.string.privacy_cleared_title))
  }
  val `lambda$-262347573`: @Composable () -> Unit = {
    Text(stringResource(R.string.privacy_cleared_body))
  }
  /**
   * Icons pass a null contentDescription, so accessibility services skip them; this icon and the
   * delete icon use Azure, the rest use Muted.
   */
  val `lambda$-1319330758`: @Composable () -> Unit = {
    Icon(Icons.Filled.BarChart, contentDescription = null,
      modifier = Modifier.size(20.dp), tint = BkColor.Azure)
  }
  val `lambda$604782833`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Email, contentDescription = null,
      modifier = Modifier.size(20.dp), tint = BkColor.Muted)
  }
  val `lambda$370650118`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Description, contentDescription = null,
      modifier = Modifier.size(20.dp), tint = BkColor.Muted)
  }
  /**
   * Sized 21 dp, one more than the 20 dp every other icon here uses.
   */
  val `lambda$1400065007`: @Composable () -> Unit = {
    ScalesGlyph(BkColor.Muted, Modifier.size(21.dp))
  }
  val `lambda$1685200910`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Shield, contentDescription = null,
      modifier = Modifier.size(20.dp), tint = BkColor.Muted)
  }
  val `lambda$1970336813`: @Composable () -> Unit = {
    CookieGlyph(BkColor.Muted, Modifier.size(20.dp))
  }
  val `lambda$-2030978753`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Delete, contentDescription = null,
      modifier = Modifier.size(20.dp), tint = BkColor.Azure)
  }
}
