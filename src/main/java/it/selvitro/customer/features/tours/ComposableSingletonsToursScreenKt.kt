/*
 * Defines three reusable pieces of lazy-list item content for the tours list: a compact browse
 * footer, a spacer as tall as the navigation bar, and an empty-state message. Each is a
 * LazyItemScope lambda held in an object, so the same instance is passed on every recomposition.
 */
package it.selvitro.customer.features.tours

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.features.explore.BrowseFooter

/**
 * The empty-state text uses the same tourgrp_empty string and muted 15sp style as the tour group
 * list. It adds the test tag tours.empty so UI tests can find it.
 */
internal object `ComposableSingletons$ToursScreenKt` {
  /**
   * Passes compact = true; how compact changes the footer is decided inside BrowseFooter.
   */
  internal val `lambda$1618518765`: @Composable LazyItemScope.() -> Unit = {
      BrowseFooter(compact = true)
    }

  // Bottom spacer matching the navigation bar height.
  internal val `lambda$-999425204`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }

  // Empty-state text for the tours list.
  internal val `lambda$-711337143`: @Composable LazyItemScope.() -> Unit = {
      Text(
          text = stringResource(id = R.string.tourgrp_empty),
          modifier = Modifier.fillMaxWidth().padding(BkCustomer.Spacing.xl).testTag("tours.empty"),
          textAlign = TextAlign.Center,
          style = TextStyle(color = BkColor.muted, fontSize = 15.sp)
      )
    }
}
