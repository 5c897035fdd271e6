/*
 * Collects shared composable lambdas for a category browse screen. Two list items draw a browse
 * footer, two add bottom padding equal to the navigation bar inset, one draws the brand mark
 * stacked at 30 dp, and one draws nothing. Each lambda sits in a field of a singleton object, so
 * every use shares one instance instead of building a new lambda on each recomposition.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BrandLayout

internal object ComposableSingletonsCategoryScreenKt {
  /**
   * List item that draws the browse footer with a default modifier.
   */
  @JvmField
  internal var lambda476334843: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    BrowseFooter(Modifier, true)
  }

  /**
   * List item whose height tracks the bottom navigation bar inset, so the last real row can scroll
   * clear of the system navigation area.
   */
  @JvmField
  internal var lambda335234628: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.Companion.navigationBars))
  }

  /**
   * Same footer item as above, held as its own instance.
   */
  @JvmField
  internal var lambda1704453724: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    BrowseFooter(Modifier, true)
  }

  /**
   * Same inset spacer as above, held as its own instance.
   */
  @JvmField
  internal var lambda709055077: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.Companion.navigationBars))
  }

  /**
   * Brand mark in the stacked layout with a 30 dp mark.
   */
  @JvmField
  internal var lambda75152965: @Composable() (() -> Unit) = @Composable {
    BkCustomerBrand(
      layout = BrandLayout.Stacked,
      size = 30.dp
    )
  }

  /**
   * Empty slot content that draws nothing.
   */
  @JvmField
  internal var lambda1661401270: @Composable() (() -> Unit) = @Composable {}
}
