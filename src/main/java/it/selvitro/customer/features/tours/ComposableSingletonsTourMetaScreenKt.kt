/*
 * Supplies two fixed pieces of lazy-list item content: a centred, muted empty-state message and a
 * spacer as tall as the navigation bar inset. Because each lambda is a val in an object, it is
 * created once and the same instance is reused on every recomposition.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer

/**
 * Both lambdas take LazyItemScope as receiver, so they can only be used as item content inside a
 * lazy list. The empty text fills the width so that TextAlign.Center centres it across the whole
 * row, not just within the text's own bounds.
 */
internal object `ComposableSingletons$TourMetaScreenKt` {
  // Empty-state text for the tour group list.
  internal val `lambda$-2089490867`: @Composable LazyItemScope.() -> Unit = {
      Text(
          text = stringResource(id = R.string.tourgrp_empty),
          modifier = Modifier
              .fillMaxWidth()
              .padding(BkCustomer.Spacing.xl),
          textAlign = TextAlign.Center,
          style = TextStyle(color = BkColor.muted, fontSize = 15.sp)
      )
    }

  // Bottom spacer matching the navigation bar height.
  internal val `lambda$265630858`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}
